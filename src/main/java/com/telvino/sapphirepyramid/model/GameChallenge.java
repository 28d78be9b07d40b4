/*
 * Generates, stores and restores an arithmetic puzzle over the unknowns P, S and K. Generation
 * gives each unknown a value from 1 to 15 and builds a target equation from one or two signed
 * unknowns. It then builds three clue equations of two or three terms, whose sums are computed
 * from those values. A challenge round-trips through JSON and is kept in GameSaver under
 * currentChallenge, next to a needToCreateChallenge flag. CreateChallengeJob sets that flag;
 * generateChallengeIfNeeded then replaces the stored challenge, clears the flag and schedules the
 * job again.
 */
package com.telvino.sapphirepyramid.model;

import android.content.Context;
import android.text.TextUtils;

import com.telvino.sapphirepyramid.job.CreateChallengeJob;
import com.telvino.sapphirepyramid.util.GameSaver;
import com.telvino.sapphirepyramid.util.SPLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameChallenge {

    public static final String KEY_UNKNOWN = "K";
    public static final String PHARAOH_UNKNOWN = "P";
    public static final String SAPPHIRE_UNKNOWN = "S";
    /**
     * The generator gives every one of these letters a value, in this order, before choosing which
     * ones the target equation uses.
     */
    public static final String[] availableUnknowns = new String[]{PHARAOH_UNKNOWN, SAPPHIRE_UNKNOWN, KEY_UNKNOWN};

    /**
     * equations holds the three clue equations and equationToResolve holds the target. Both carry
     * solutions computed from unknownQuantities, which keeps a value for all three letters even
     * when only one or two appear in the target.
     */
    private List<Equation> equations;
    private Equation equationToResolve;
    private Map<String, Integer> unknownQuantities;
    private boolean solved;
    private boolean restarted;
    private Date creationDate;
    private boolean seen;
    /**
     * Terms built by generateEquation(int, Random) hold constants from 1 to 50, and the string
     * form uses 0 to 99. Unknown values run from 1 to 15. NUMBER_OF_EQUATIONS sets the clue count
     * and, as 3 - 1 plus 0 or 1, a clue's length of 2 or 3 terms.
     */
    private static final int MAX_NUMBER_VALUE = 50;
    private static final int MAX_UNKNOWN_VALUE = 15;
    private static final int NUMBER_OF_EQUATIONS = 3;

    /**
     * Private, so instances come only from generateChallenge or fromJSON, which fill the
     * equations, target and date.
     */
    private GameChallenge() {
        equations = new ArrayList<>();
        unknownQuantities = new HashMap<>();
    }

    public List<Equation> getEquations() {
        return equations;
    }

    public Equation getEquationToResolve() {
        return equationToResolve;
    }

    public boolean isSolved() {
        return solved;
    }

    public void setSolved(boolean solved) {
        this.solved = solved;
    }

    public boolean isRestarted() {
        return restarted;
    }

    public void setRestarted(boolean restarted) {
        this.restarted = restarted;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public boolean isSeen() {
        return seen;
    }

    public void setSeen(boolean seen) {
        this.seen = seen;
    }

    /**
     * Debug listing logged by the generator: the numbered clue equations, then the target if set,
     * then every unknown's value.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Challenge:");
        sb.append("\n");
        int i = 1;
        for (Equation eq : equations) {
            sb.append("Eq ").append(i).append(" -> ").append(eq);
            sb.append("\n");
            i++;
        }

        if (equationToResolve != null) {
            sb.append("Eq to solve").append(" -> ").append(equationToResolve);
            sb.append("\n");
        }

        for (Map.Entry<String, Integer> entry : unknownQuantities.entrySet()) {
            sb.append("RESULTS -> ").append(entry.getKey()).append(" = ").append(entry.getValue());
            sb.append("\n");
        }
        return sb.toString();
    }

    /**
     * Needs equationToResolve and creationDate set, as they are after generation or fromJSON. Each
     * equation is written as its operands plus its solution, and the unknowns as a letter-to-value
     * object.
     */
    public JSONObject toJSON() throws JSONException {
        JSONArray equationsArray = new JSONArray();
        for (Equation eq : equations) {
            equationsArray.put(eq.toJSON());
        }

        JSONObject unknownsObject = new JSONObject();
        for (Map.Entry<String, Integer> entry : unknownQuantities.entrySet()) {
            unknownsObject.put(entry.getKey(), entry.getValue());
        }

        JSONObject json = new JSONObject();
        json.put(keyEquations, equationsArray);
        json.put(keyUnknowns, unknownsObject);
        json.put(keyEquationToSolve, equationToResolve.toJSON());
        json.put(keySolved, solved);
        json.put(keyRestarted, restarted);
        json.put(keyCreationDate, creationDate.getTime());
        json.put(keySeen, seen);

        return json;
    }


    // Equation Class

    public static class Equation {

        /**
         * Each operand is a sign followed by an unknown letter or a number, such as "+S", "-K" or
         * "+12". The solution is the sum of the terms once the unknowns are replaced by their
         * values.
         */
        private ArrayList<String> operands;

        private Integer solution;

        /**
         * Copies the operands and computes the solution; ["+S","-K","+7"] with S=10 and K=4 gives
         * 13.
         */
        protected Equation(List<String> operands, Map<String, Integer> unknowns) {
            super();
            this.operands = new ArrayList<>(operands);
            this.solution = getEquationSolution(this.operands, unknowns);
        }

        /**
         * Restoring constructor: keeps the given solution as it is, with no unknown values
         * involved.
         */
        protected Equation(List<String> operands, Integer solution) {
            super();
            this.operands = new ArrayList<>(operands);
            this.solution = solution;
        }

        public JSONObject toJSON() throws JSONException {
            JSONArray operandsArray = new JSONArray();
            for (String operand : operands) {
                operandsArray.put(operand);
            }

            JSONObject json = new JSONObject();
            json.put(keyOperands, operandsArray);
            json.put(keySolution, solution);

            return json;
        }

        /**
         * Missing operands give an empty list, and a missing solution gives 0 because optInt
         * defaults to 0.
         */
        public static Equation fromJSON(JSONObject json) throws JSONException {
            ArrayList<String> operands = new ArrayList<>();
            Integer solution = 0;

            JSONArray operandsArray = json.optJSONArray(keyOperands);
            if (operandsArray != null) {
                for (int i = 0; i < operandsArray.length(); i++) {
                    operands.add(operandsArray.getString(i));
                }
            }

            solution = json.optInt(keySolution);

            return new Equation(operands, solution);
        }

        @Override
        public String toString() {
            return getEquationRepresentation(operands) + " = " + solution;
        }

        public List<String> getOperands() {
            return operands;
        }

        public Integer getSolution() {
            return solution;
        }
    }


    // JSON Parsing

    public static GameChallenge fromJSON(JSONObject json) throws JSONException {
        // equations, unknowns and equationToSolve are required, and a missing one throws
        // JSONException. The three flags default to false, and a missing creationDate defaults to
        // the epoch.
        GameChallenge challenge = new GameChallenge();

        JSONArray equationsArray = json.getJSONArray(keyEquations);
        for (int i = 0; i < equationsArray.length(); i++) {
            Equation equation = Equation.fromJSON(equationsArray.getJSONObject(i));
            challenge.equations.add(equation);
        }

        JSONObject unknownsObject = json.getJSONObject(keyUnknowns);
        Iterator<String> unknownKeys = unknownsObject.keys();
        while (unknownKeys.hasNext()) {
            String key = unknownKeys.next();
            // An unknown whose value is not an int is skipped and left out of unknownQuantities,
            // instead of failing the whole load.
            try {
                Integer value = unknownsObject.getInt(key);
                challenge.unknownQuantities.put(key, value);
            } catch (JSONException e) {
            }

        }

        challenge.equationToResolve = Equation.fromJSON(json.getJSONObject(keyEquationToSolve));

        challenge.solved = json.optBoolean(keySolved, false);
        challenge.restarted = json.optBoolean(keyRestarted, false);
        challenge.creationDate = new Date(json.optLong(keyCreationDate, 0));
        challenge.seen = json.optBoolean(keySeen, false);
        return challenge;
    }

    /**
     * These names form the stored format; renaming one stops earlier saved challenges from
     * loading, since fromJSON requires the first three.
     */
    private static final String keyEquations = "equations";
    private static final String keyUnknowns = "unknowns";
    private static final String keyEquationToSolve = "equationToSolve";
    private static final String keySolved = "solved";
    private static final String keyRestarted = "restarted";
    private static final String keyCreationDate = "creationDate";
    private static final String keySeen = "seen";

    private static final String keyOperands = "operands";
    private static final String keySolution = "solution";


    // Shared preferences

    public static Boolean needToGenerateChallenge(Context context) {
        // A missing or unparseable saved challenge forces generation whatever the flag says,
        // because loadCurrentChallenge returns null in both cases. Otherwise the flag decides,
        // defaulting to false.
        GameChallenge savedChallenge = loadCurrentChallenge(context);
        if (savedChallenge == null) {
            return true;
        } else {
            return GameSaver.withContext(context).loadBoolean("needToCreateChallenge", false);
        }
    }

    public static void setNeedToGenerateChallenge(Context context, Boolean need) {
        GameSaver.withContext(context).save("needToCreateChallenge", need);
    }

    public static Boolean saveChallenge(Context context, GameChallenge challenge) {
        // Returns false only when building the JSON throws JSONException; nothing is stored then.
        try {
            GameSaver.withContext(context).save("currentChallenge", challenge.toJSON().toString());
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static GameChallenge loadCurrentChallenge(Context context) {
        // Returns null when nothing has been saved, and also when the stored string fails to
        // parse, after printing the stack trace.
        String challengeString = GameSaver.withContext(context).loadString("currentChallenge");
        if (challengeString != null) {
            try {
                return GameChallenge.fromJSON(new JSONObject(challengeString));
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Si se necesita generar un challenge nuevo lo genera y lo salva
     *
     * @param context
     * @return true si se ha generado un challenge nuevo, false en otro caso
     */
    public static boolean generateChallengeIfNeeded(Context context) {
        if (needToGenerateChallenge(context)) {
            // Saving before clearing the flag means a later needToGenerateChallenge call finds the
            // new challenge and returns false. Scheduling then restarts the 12-hour wait, since
            // CreateChallengeJob's request replaces any pending one with the same tag.
            saveChallenge(context, generateChallenge());
            setNeedToGenerateChallenge(context, false);

            // programar trabajo pediodico
            CreateChallengeJob.scheduleJob(context);

            return true;
        } else {
            return false;
        }
    }


    // Challenge generator

    public static GameChallenge generateChallenge() {
        // Seeds the generator with the current time in milliseconds.
        return generateChallenge(new Random(new Date().getTime()));
    }

    /**
     * Steps in order: draw a value for each unknown, pick the unknowns the target uses, and
     * replace the target's numbers with those unknowns. Then build the clue equations one at a
     * time, retrying each until it passes the checks, and finally compute every solution.
     */
    private static GameChallenge generateChallenge(Random random) {

        // crear el challenge y rellenar sus datos
        GameChallenge challenge = new GameChallenge();
        challenge.creationDate = new Date();

        // generar valores desconocidos
        Map<String, Integer> unknowns = new HashMap<>();

        // nextInt(2) + 1 gives 1 or 2, so the target never uses all three unknowns.
        int numberOfUsedUnknowns = random.nextInt(availableUnknowns.length - 1) + 1;
        Map<String, Integer> usedUnknowns = new HashMap<>();

        // genero valores de cada incognita
        for (String unknown : availableUnknowns) {
            // Values run from 1 to 15, and all three letters get one whether used or not.
            int value = random.nextInt(MAX_UNKNOWN_VALUE) + 1;
            unknowns.put(unknown, value);
        }

        // elijo cuales se van a usar
        ArrayList<String> unknownsList = new ArrayList<>(Arrays.asList(availableUnknowns));
        Collections.shuffle(unknownsList);
        // The first one or two letters of the shuffled list become the target's unknowns, each
        // starting with a use count of 0.
        for (String unknown : unknownsList.subList(0, numberOfUsedUnknowns)) {
            usedUnknowns.put(unknown, 0);
        }

        // generar la ecuacion que resolvera el desafio
        List<String> equation = generateEquation(numberOfUsedUnknowns, random);

        // asignar las incognitas a cada termino
        List<String> usedUnknownsList = new ArrayList<>(usedUnknowns.keySet());

        // The clue builder below makes sure exactly one accepted clue contains this letter.
        String unknownToSolve = usedUnknownsList.get(random.nextInt(usedUnknownsList.size()));

        // me aseguro de que en cada operando haya una incognita o su opuesta
        Collections.shuffle(usedUnknownsList);

        // The target has as many terms as used unknowns, and each term takes the next unknown
        // whose count is still 0. Every used unknown therefore appears once, the sign is kept and
        // the number is dropped: ["+23","-7"] with [S,K] becomes ["+S","-K"].
        for (int i = 0; i < equation.size(); i++) {
            boolean assigned = false;
            for (int j = 0; !assigned && j < usedUnknownsList.size(); j++) {
                String unknown = usedUnknownsList.get(j);
                if (usedUnknowns.get(unknown) == 0) {
                    String operand = equation.get(i);
                    operand = operand.substring(0, 1) + unknown;
                    equation.set(i, operand);
                    usedUnknowns.put(unknown, usedUnknowns.get(unknown) + 1);

                    assigned = true;
                }
            }

        }

        // obtener las unknownsList no utilizadas
        List<String> notUsedUnknowns = new ArrayList<>();
        for (String unknown : availableUnknowns) {
            if (!usedUnknownsList.contains(unknown)) {
                notUsedUnknowns.add(unknown);
            }
        }

        SPLog.d("Last equation = " + getEquationRepresentation(equation));
        // Generar las ecuaciones priveadas
        List<List<String>> privateEquations = new ArrayList<>();
        // Counts how many accepted clues contain each letter, counting a letter once per clue.
        Map<String, Integer> usedUnknownsInPrivateEquations = new HashMap<>();
        for (String unknown : availableUnknowns) {
            usedUnknownsInPrivateEquations.put(unknown, 0);
        }

        // Every letter except unknownToSolve, which leaves two. The cast is needed because
        // ArrayList.clone returns Object.
        List<String> otherUnknowns = (ArrayList<String>) unknownsList.clone();
        otherUnknowns.remove(unknownToSolve);

        for (int i = 0; i < NUMBER_OF_EQUATIONS; i++) {
            boolean validEquation = false;

            // generar ecuacion
            while (!validEquation) {
                // obtener aleatoriamente la cantidad de operandos que tendra la ecuacion.
                int numberOfOperands = random.nextInt(2) + NUMBER_OF_EQUATIONS - 1;
                // nextInt(2) + 2 gives a clue of 2 or 3 terms.
                List<String> eq = generateEquation(numberOfOperands, random);

                // recorrer la ecuacion añadiendo las incognitas
                Collections.shuffle(unknownsList);
                List<String> operandsToAdd = new ArrayList<>();

                // While no clue holds unknownToSolve yet, the letters are that unknown plus the
                // first other letter, and retries repeat this until such a clue is accepted. After
                // that, the else branch uses only the other letters, so unknownToSolve ends up in
                // exactly one clue.
                if (usedUnknownsInPrivateEquations.get(unknownToSolve) == 0) {
                    operandsToAdd.add(unknownToSolve);
                    operandsToAdd.addAll(otherUnknowns.subList(0, otherUnknowns.size() - 1));
                } else {
                    // For each term slot, the code reshuffles and adds an other letter that is in
                    // fewer than two clues and not yet in this one; if none qualifies, it adds a
                    // random other letter, which may repeat. With only two other letters, a third
                    // slot always gets a repeat, such as [K, P, K].
                    boolean unused = false;
                    // intento poner aquellas que esten unused
                    for (int j = 0; j < numberOfOperands; j++) {
                        for (String used : otherUnknowns) {
                            if (usedUnknownsInPrivateEquations.get(used) < 2 && !operandsToAdd.contains(used)) {
                                unused = false;
                                break;
                            }
                        }

                        if (!unused) {
                            Collections.shuffle(otherUnknowns);
                            for (String used : otherUnknowns) {
                                if (usedUnknownsInPrivateEquations.get(used) < 2 && !operandsToAdd.contains(used)) {
                                    operandsToAdd.add(used);
                                    unused = true;
                                    break;
                                }
                            }
                            if (unused) {
                                continue;
                            }
                        }
                        operandsToAdd.add(otherUnknowns.get(random.nextInt(otherUnknowns.size())));
                    }
                }

                // Letters go onto the first terms in shuffled order, and a term left over keeps
                // its number: ["+12","-30","+7"] with [K,S] gives ["+K","-S","+7"].
                Collections.shuffle(operandsToAdd);
                int unknownIndex = 0;
                for (int j = 0; j < eq.size(); j++) {
                    if (unknownIndex < operandsToAdd.size()) {
                        String operand = eq.get(j);
                        String unknown = operandsToAdd.get(unknownIndex);
                        eq.set(j, operand.substring(0, 1) + unknown);
                        unknownIndex++;
                    }

                }

                // evaluar la que se ha generado, vale si:
                // - no hay ninguna incognita que se anule
                // - no hay ninguna private equation que sea equivalente a la ecuacion a resolver
                // - no hay ninguna private equation que sea igual a otra anterior
                validEquation = !hasUnknownCancellation(eq);

                if (validEquation) {
                    // comprobar que no es equivalente con la ecuacion a resolver
                    if (areEquivalentEquations(equation, eq)) {
                        validEquation = false;
                    }
                }

                if (validEquation) {
                    // comprobar que no es equivalente a otra que ya exista
                    for (List<String> privateEquation : privateEquations) {
                        if (areEquivalentEquations(privateEquation, eq)) {
                            validEquation = false;
                            break;
                        }
                    }
                }

                // Logged for every attempt, including rejected ones.
                SPLog.d("equation " + i + " = " + TextUtils.join("", eq));
                if (validEquation) {
                    privateEquations.add(eq);
                    // A letter repeated within one clue, as in ["-K","+P","-K"], adds only 1 to
                    // its count.
                    Set<String> distinctUnknowns = new HashSet<>(operandsToAdd);
                    for (String unknown : distinctUnknowns) {
                        usedUnknownsInPrivateEquations.put(unknown, usedUnknownsInPrivateEquations.get(unknown) + 1);
                    }
                }
            }
        }

        // resolver las ecuaciones del desafio
        Collections.shuffle(privateEquations);
        // Solutions are computed only now, from the values drawn at the start. After the shuffle,
        // the clue holding unknownToSolve can sit at any position.
        for (List<String> privateEquation : privateEquations) {
            Equation eq = new Equation(privateEquation, unknowns);
            challenge.equations.add(eq);

        }
        // The target's solution is the value of its own terms; ["+S","-K"] with S=10 and K=4 gives
        // 6.
        challenge.equationToResolve = new Equation(equation, unknowns);

        // Keeps values for all three letters, including any that no equation uses.
        challenge.unknownQuantities = unknowns;

        SPLog.d(challenge.toString());
        SPLog.d("=======================");

        return challenge;
    }

    public static String generateEquation() {
        return generateEquation(new Random(new Date().getTime()));
    }

    /**
     * Joins four numbers from 0 to 99 with three random signs, for example "12+5-80+3"; no
     * unknowns are placed.
     */
    public static String generateEquation(Random random) {
        String equation = "";
        for (int i = 0; i < 3; i++) {
            equation = equation + random.nextInt(MAX_NUMBER_VALUE * 2);
            equation = equation + "+-".charAt(random.nextInt(2));
        }
        equation += random.nextInt(MAX_NUMBER_VALUE * 2);

        return equation;
    }

    public static List<String> generateEquation(int operands) {
        return generateEquation(operands, new Random(new Date().getTime()));
    }

    /**
     * Builds that many terms with values from 1 to 50. The first is always positive and the rest
     * get + or - at random, so 3 can give ["+17","-4","+50"]. An operand count of 0 gives an empty
     * list.
     */
    public static List<String> generateEquation(int operands, Random random) {
        List<String> equation = new ArrayList<>();
        for (int i = 0; i < operands; i++) {
            int number = random.nextInt(MAX_NUMBER_VALUE) + 1;
            String operator = "";
            if (i == 0) {
                operator = "+";
            } else {
                operator += "+-".charAt(random.nextInt(2));
            }
            equation.add(operator + number);
        }
        return equation;
    }

    /**
     * Flips each term's sign and prefixes - to a term with no sign: ["+S","-K","7"] becomes
     * ["-S","+K","-7"].
     */
    public static List<String> negateEquation(List<String> equation) {
        List<String> negatedEquation = new ArrayList<>();
        for (int i = 0; i < equation.size(); i++) {
            String operand = equation.get(i);
            if (operand.startsWith("-")) {
                negatedEquation.add("+" + operand.substring(1));
            } else if (operand.startsWith("+")) {
                negatedEquation.add("-" + operand.substring(1));
            } else {
                negatedEquation.add("-" + operand);
            }
        }
        return negatedEquation;
    }

    /**
     * Replaces each unknown letter in an operand by its value, strips a leading + and parses the
     * rest, so "-K" with K=4 becomes -4. A letter missing from unknowns stays in the text, and
     * parseInt then throws NumberFormatException.
     */
    private static int getEquationSolution(List<String> operands, Map<String, Integer> unknowns) {
        int total = 0;
        for (String operand : operands) {
            for (String unknown : unknowns.keySet()) {
                if (operand.contains(unknown)) {
                    operand = operand.replace(unknown, String.valueOf(unknowns.get(unknown)));
                }
            }

            if(operand.startsWith("+")) {
                operand = operand.substring(1);
            }

            total += Integer.parseInt(operand);
        }
        return total;
    }

    private static String getEquationRepresentation(List<String> operands) {
        return TextUtils.join("", operands);
    }

    /**
     * Compares the operands as multisets of strings, either directly or against eq2 negated, so
     * term order is ignored: ["+S","-K"] matches ["-K","+S"] and ["-S","+K"].
     */
    private static boolean areEquivalentEquations(List<String> eq1, List<String> eq2) {
        List<String> eq1c = new ArrayList<>(eq1);
        List<String> eq2c = new ArrayList<>(eq2);
        List<String> eq2neg = negateEquation(eq2);
        Collections.sort(eq1c);
        Collections.sort(eq2c);
        Collections.sort(eq2neg);

        SPLog.d("comparing equations = " + TextUtils.join(",", eq1c) + "    <->    " + TextUtils.join(",", eq2c));

        return (eq1c.equals(eq2c) || eq1c.equals(eq2neg));
    }

    /**
     * True when some letter appears both as "+X" and "-X", as in ["+K","-P","-K"]. Repeats with
     * one sign, such as ["-K","-K"], pass.
     */
    private static boolean hasUnknownCancellation(List<String> equation) {
        for (String unknown : availableUnknowns) {
            if (equation.contains("+" + unknown) && equation.contains("-" + unknown)) {
                return true;
            }
        }
        return false;
    }

    private static boolean areEquationsSolvable(List<List<String>> privateEquations, List<String> equation) {
        // unknownsList usadas en las ecuaciones priv
        Set<String> equationUnknowns = new HashSet<>();
        for (int i = 0; i < equation.size(); i++) {
            if (i % 2 != 1) {
                equationUnknowns.add(equation.get(i));
            }
        }

        Set<String> usedUnknowns = new HashSet<>();

        for (List<String> privateEquation : privateEquations) {
            for (int i = 0; i < privateEquation.size(); i++) {
                if (i % 2 != 1) {
                    usedUnknowns.add(privateEquation.get(i));
                }
            }
        }

        Map<String, Boolean> usedUnknownsBool = new HashMap<>();

        for (String unknown : usedUnknowns) {
            usedUnknownsBool.put(unknown, false);
        }

        boolean solvable = true;

        while (solvable) {
            solvable = false;
        }


        return false;
    }

}
