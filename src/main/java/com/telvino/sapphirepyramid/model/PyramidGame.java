/*
 * Holds one pyramid puzzle, in which each cell equals the sum of the two cells below it, together
 * with its play timer. The constructor sizes the grid from a GameConfiguration, and newGame must
 * run before play. newGame builds the solution from a random bottom row, marks a percentage of
 * cells as prefilled until a propagation check shows the rest can be deduced, then empties the
 * other cells (classic) or shuffles them (disordered). start, pause, resume and stop add up
 * playing time on the elapsedRealtime clock. performCorrection sorts filled cells into correct and
 * wrong lists, and getNextPossibleStep reuses the same deduction rules to give hints.
 */
package com.telvino.sapphirepyramid.model;

import android.content.Context;
import android.os.SystemClock;

import com.telvino.sapphirepyramid.util.Pyramid;
import com.telvino.sapphirepyramid.util.SPLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public class PyramidGame {


    public enum GameStatus {
        STOPPED,
        IN_PROGRESS,
        PAUSED,
        FINISHED
    }

    private Context mContext;

    private GameConfiguration gameConfiguration;
    private GameMode gameMode = GameMode.CLASSIC;
    private GameDifficulty gameDifficulty = GameDifficulty.EASY;
    /**
     * Taken from the configuration in the constructor. The grid is built from this value once, in
     * createStructure.
     */
    private int rowsCount = 0;
    /**
     * Number of cells in the grid, set once after createStructure. performCorrection compares the
     * count of correct cells against it.
     */
    private int cellsCount;
    private Pyramid<PyramidCell> cellsPyramid;
    /**
     * Rebuilt by performCorrection and cleared by newGame and clearNotStaticCells. The getters
     * return these same lists.
     */
    private List<PyramidCell> correctFilledCells;
    private List<PyramidCell> wrongFilledCells;
    private boolean mContainsErrors;
    private GameStatus mStatus = GameStatus.STOPPED;
    /**
     * mStartTime and mEndTime are wall-clock times. lastResumedTime and mElapsedTime use
     * SystemClock.elapsedRealtime, which wall-clock changes do not affect.
     */
    private long mStartTime;
    private long mEndTime;
    private long lastResumedTime;
    /**
     * Playing time in milliseconds, summed over each span from a start or resume to the next
     * pause, stop or finish.
     */
    private long mElapsedTime;

    public PyramidGame(Context context, GameMode mode, GameDifficulty difficulty) {
        mContext = context;

        correctFilledCells = new ArrayList<>();
        wrongFilledCells = new ArrayList<>();

        this.gameMode = mode;
        this.gameDifficulty = difficulty;

        gameConfiguration = new GameConfiguration(gameMode, gameDifficulty);
        this.rowsCount = gameConfiguration.getNumberOfRows();
        createStructure();
        this.cellsCount = cellsPyramid.itemsCount();
    }

    public void newGame() {
        correctFilledCells.clear();
        wrongFilledCells.clear();
        mContainsErrors = false;

        initializeCells();

        boolean isResolvable = false;

        // The values from initializeCells stay in place while the static set is redrawn. Each
        // attempt picks a fresh random set and repeats until checkIfResolvable accepts it.
        while(!isResolvable) {
            initializeStaticCells();
            isResolvable = checkIfResolvable(cellsPyramid);
        }

        SPLog.d("This game is resolvable: "+ isResolvable);

        // Runs after the static set is fixed, because both mode preparations leave static cells
        // alone and change only the others.
        prepareGameForMode();


        // The timer resets to zero, and the game stays STOPPED until start is called.
        mElapsedTime = 0;
        setStatus(GameStatus.STOPPED);
    }

    private void setStatus(GameStatus status) {
        mStatus = status;
        // Splits mElapsedTime into whole minutes and leftover seconds. Example: 125000 ms gives 2
        // minutes and 125 - 120 = 5 seconds, printed as "02 min, 05 sec".
        String elapsed = String.format("%02d min, %02d sec",
                TimeUnit.MILLISECONDS.toMinutes(mElapsedTime),
                TimeUnit.MILLISECONDS.toSeconds(mElapsedTime) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(mElapsedTime))
        );
        SPLog.d("GameStatus changed " + mStatus.name() + ". Playing time: " + elapsed);
    }

    /**
     * Adds the span since the last start or resume before changing state, so a later resume
     * continues from the summed time.
     */
    public void pause() {
        calculateElapsedTime();
        setStatus(GameStatus.PAUSED);
    }

    public void resume() {
        lastResumedTime = SystemClock.elapsedRealtime();
        setStatus(GameStatus.IN_PROGRESS);
    }

    public void stop() {
        calculateElapsedTime();
        setStatus(GameStatus.STOPPED);
    }

    /**
     * Sets both clocks: the wall-clock start time, and the elapsedRealtime mark from which the
     * first running span is measured.
     */
    public void start() {
        mStartTime = System.currentTimeMillis();
        lastResumedTime = SystemClock.elapsedRealtime();
        setStatus(GameStatus.IN_PROGRESS);
    }

    private void finish() {
        mEndTime = System.currentTimeMillis();
        calculateElapsedTime();
        setStatus(GameStatus.FINISHED);
    }

    /**
     * Base value for an Android Chronometer, so that it shows the time already played. Example: at
     * elapsedRealtime 100000 with 30000 ms played, the base is 70000 and the chronometer shows
     * 00:30.
     */
    public long getBaseTimeForChronometer() {
        return SystemClock.elapsedRealtime() - mElapsedTime;
    }

    public long getElapsedTime() {
        return mElapsedTime;
    }

    /**
     * Lets a stored playing time be restored. Each later pause, stop or finish adds to this value.
     */
    public void setElapsedTime(long elapsedTime) {
        this.mElapsedTime = elapsedTime;
    }

    /**
     * Expects lastResumedTime to come from the latest start or resume. Both readings use
     * elapsedRealtime, so wall-clock changes do not affect the difference.
     */
    private void calculateElapsedTime() {
        long currentTime = SystemClock.elapsedRealtime();
        long elapsedFromLastResume = currentTime - lastResumedTime;
        mElapsedTime = mElapsedTime + elapsedFromLastResume;
    }

    /**
     * Gives every grid position a cell that knows its own row and column. checkIfResolvable and
     * the hint code use these to address the boolean grid.
     */
    private void createStructure() {
        cellsPyramid = new Pyramid<>(rowsCount);
        for (int i = 0; i < cellsPyramid.rowsCount(); i++) {
            Pyramid.PyramidRow<PyramidCell> row = cellsPyramid.row(i);
            for (int j = 0; j < row.itemsCount(); j++) {
                row.set(j, new PyramidCell(i, j));
            }
        }
    }

    /**
     * Method that should be called when we create a new game. It fills the corrections in all cells and than it calculated the values basing on corrections
     */
    private void initializeCells() {
        Random random = new Random();
        // generateValue excludes maxValue, so bottom values range from minValue to maxValue - 1.
        int minValue = gameConfiguration.getMinBaseValue();
        int maxValue = gameConfiguration.getMaxBaseValue();

        //initialize the last row with random values, than we calculate the remaining cell values basing on previous generated values

        int lastRow = rowsCount - 1;

        // With one row or none, nothing is generated and corrections and values stay null.
        if (lastRow <= 0)
            return;

        // Walks from the bottom row up, so the two cells each sum reads are already set. Example
        // with three rows: bottom 3, 5, 2 gives middle 8, 7 and top 15.
        for (int i = lastRow; i >= 0; i--) {
            Pyramid.PyramidRow<PyramidCell> row = cellsPyramid.row(i);

            for (int j = 0; j < row.itemsCount(); j++) {

                PyramidCell cell = row.item(j);

                // For the last row generate the correction using random values generation basing on the algorithm specific configuration
                // For the other rows calculate them basing on previous row values. (Just sum the 2 items below)
                if (i == lastRow) {
                    cell.setCorrection(generateValue(random, minValue, maxValue));
                } else {
                    Pyramid.PyramidRow<PyramidCell> previousRow = cellsPyramid.row(i + 1);
                    cell.setCorrection(previousRow.item(j).getCorrection() + previousRow.item(j + 1).getCorrection());

                }
                // after correction was generated, set correction values as values. Related to game mode later some values will be reassigned.
                cell.setValue(cell.getCorrection());
            }
        }
    }

    private void initializeStaticCells() {
        // Unmarks every cell first, because newGame may call this method again and again until the
        // puzzle can be solved.
        clearPreviousStaticCells();

        int numberOfPrefilledItems = getStaticCellsCount();

        Random random = new Random();

        int processedValues = 0;
        // Draws random positions until that many distinct cells are marked. A draw that lands on
        // row 0 or on a cell that is already static is discarded, so the top cell is never
        // prefilled.
        while (processedValues < numberOfPrefilledItems) {

            int row = random.nextInt(rowsCount);
            if (row != 0) {

                Pyramid.PyramidRow<PyramidCell> cellsRow = cellsPyramid.row(row);
                int column = random.nextInt(cellsRow.itemsCount());

                PyramidCell item = cellsRow.item(column);
                if (item != null && !item.isStatic()) {
                    item.setIsStatic(true);
                    processedValues = processedValues + 1;
                }

            }
        }
        SPLog.d("initializing prefilles values");
    }

    private void prepareForDisorderedMode() {
        List<PyramidCell> disorderedCells = cellsPyramid.items();
        List<Integer> correctionValuesList = new ArrayList<>();

        // Collects the solutions of non-static cells in grid order. Static cells keep their own
        // values and are left out.
        for (PyramidCell cell: disorderedCells) {
            if(!cell.isStatic()) {
                correctionValuesList.add(cell.getCorrection());
            }
        }

        // After the shuffle, values are dealt back by iterating the same list in the same order,
        // so each non-static cell gets exactly one entry and the pool is used up. Example:
        // solutions 8, 7, 3 may become 3, 8, 7.
        Collections.shuffle(correctionValuesList);

        int valuesProcessed = 0;
        for (PyramidCell cell: disorderedCells) {
            if(!cell.isStatic()) {
                cell.setValue(correctionValuesList.get(valuesProcessed));
                valuesProcessed = valuesProcessed + 1;
            }
        }
    }

    /**
     * Classic play starts with every non-static cell empty, for the player to fill.
     */
    private void prepareForClassicMode() {
        clearNotStaticCells();
    }

    private void clearPreviousStaticCells() {
        List<PyramidCell> allCells = cellsPyramid.items();
        for (PyramidCell cell : allCells) {
            cell.setIsStatic(false);
        }
    }

    /**
     * Whole-number percentage of all cells, rounded down. Example: 15 cells at 40 percent give 15
     * * 40 / 100 = 6.
     */
    private int getStaticCellsCount() {
        return cellsCount * gameConfiguration.getStaticCellsPercent() / 100;
    }

    /**
     * Random.nextInt throws IllegalArgumentException unless maxValue is greater than minValue.
     */
    private int generateValue(Random random, int minValue, int maxValue) {
        return random.nextInt(maxValue - minValue) + minValue;
    }

    public int getRowsCount() {
        return rowsCount;
    }

    public void setRowsCount(int rowsCount) {
        this.rowsCount = rowsCount;
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode gameMode) {
        this.gameMode = gameMode;
    }

    public GameDifficulty getGameDifficulty() {
        return gameDifficulty;
    }

    public void setGameDifficulty(GameDifficulty gameDifficulty) {
        this.gameDifficulty = gameDifficulty;
    }

    public Pyramid<PyramidCell> getCellsPyramid() {
        return cellsPyramid;
    }

    public void setCellsPyramid(Pyramid<PyramidCell> cellsPyramid) {
        this.cellsPyramid = cellsPyramid;
    }

    /**
     * Rebuilds both lists from scratch and ignores empty cells. A running game finishes only when
     * every cell is filled and correct, static cells included. Otherwise the current status is
     * returned unchanged.
     */
    public GameStatus performCorrection() {
        correctFilledCells.clear();
        wrongFilledCells.clear();

        List<PyramidCell> allCells = cellsPyramid.items();

        for(PyramidCell cell: allCells) {
            if(cell.getValue() != null) {
                if (cell.isCorrect()) {
                    correctFilledCells.add(cell);
                } else {
                    wrongFilledCells.add(cell);
                }
            }
        }

        // containsErrors reports this flag until the next call rebuilds it.
        mContainsErrors = !wrongFilledCells.isEmpty();

        // Only a running game finishes, so a solved or paused one keeps its play and end times.
        if(correctFilledCells.size() == cellsCount && mStatus == GameStatus.IN_PROGRESS) {
            // finish records the end time and adds the last running span, so the returned status
            // becomes FINISHED.
            finish();
        }

        return mStatus;
    }

    public GameStatus getCurrentStatus() {
        return mStatus;
    }

    public boolean containsErrors() {
        return mContainsErrors;
    }

    public boolean hasEmptyCells() {
        List<PyramidCell> allCells = cellsPyramid.items();

        for (PyramidCell cell: allCells) {
            // Static cells are skipped, so only player cells count as empty.
            if (cell.getValue() == null && !cell.isStatic()) {
                return true;
            }
        }

        return false;
    }

    public int getCellsCount() {
        return cellsCount;
    }

    public List<PyramidCell> getCorrectFilledCells() {
        return correctFilledCells;
    }

    public List<PyramidCell> getWrongFilledCells() {
        return wrongFilledCells;
    }

    /**
     * Empties player cells and drops the previous correction results. Static cells keep their
     * values.
     */
    public void clearNotStaticCells() {
        List<PyramidCell> items = cellsPyramid.items();

        for (PyramidCell cell: items) {
            if(!cell.isStatic()) {
                cell.setValue(null);
            }
        }

        correctFilledCells.clear();
        wrongFilledCells.clear();
    }

    private boolean checkIfResolvable(Pyramid<PyramidCell> cellsPyramid) {
        List<PyramidCell> notSolvableCells = new ArrayList<>();
        List<PyramidCell> justSolvedCells = new ArrayList<>();
        Pyramid<Boolean> solvablePyramid = new Pyramid<>(cellsPyramid.rowsCount());
        List<PyramidCell> cells = cellsPyramid.items();

        // Static cells start as known and form the first batch of just-solved cells. All other
        // cells start as unknown.
        for (PyramidCell cell: cells) {
            if(cell.isStatic()) {
                solvablePyramid.set(cell.getRow(), cell.getColumn(), true);
                justSolvedCells.add(cell);
            } else {
                solvablePyramid.set(cell.getRow(), cell.getColumn(), false);
                notSolvableCells.add(cell);
            }
        }

        printSolvablesArray(solvablePyramid);

        // Each pass marks every unknown cell that the known cells determine, and passes repeat
        // while a pass makes progress. The grid is updated at once, so a cell solved early in a
        // pass can help later cells in the same pass.
        while(!notSolvableCells.isEmpty() && !justSolvedCells.isEmpty()) {
            justSolvedCells.clear();
            for (int i = 0; i< notSolvableCells.size(); i++) {

                PyramidCell cell = notSolvableCells.get(i);

                int row = cell.getRow();
                int column = cell.getColumn();
                if(isCellSolvableInSolvables(solvablePyramid, row, column)) {
                    solvablePyramid.set(row, column, true);
                    justSolvedCells.add(cell);
                }
            }

            // Solved cells are removed after the pass, not during it, so the index loop over
            // notSolvableCells keeps its positions.
            notSolvableCells.removeAll(justSolvedCells);
            printSolvablesArray(solvablePyramid);

            SPLog.d("changed To solvables :" + justSolvedCells.size());
        }

        // The puzzle can be solved when no cell is left unknown. With no static cells the loop
        // never runs, and any grid with cells is rejected.
        return notSolvableCells.isEmpty();
    }

    public List<PyramidCell> getNextPossibleStep() {
        List<PyramidCell> cells = new ArrayList<>();

        Random random = new Random();

        // Classic hint: one random empty cell whose value follows from cells that are prefilled or
        // filled by the player, whether or not those entries are right.
        if(gameMode == GameMode.CLASSIC) {
            List<PyramidCell> possibleNextSteps = calculateNextAvailableStepsForClassicMode(cellsPyramid);
            if(!possibleNextSteps.isEmpty()) {
                PyramidCell randomCell = possibleNextSteps.get(random.nextInt(possibleNextSteps.size()));
                cells.add(randomCell);
            }
        } else if(gameMode == GameMode.DISORDERED) {
            // Disordered hint: a random wrong cell that follows from static and correct cells,
            // paired with the first wrong non-static cell that holds its solution, so swapping
            // their values places it. Neither cell is returned when no such holder is found.
            List<PyramidCell> possibleNextSteps = calculateNextAvailableStepsForDisorderedMode(cellsPyramid);
            if(!possibleNextSteps.isEmpty()) {
                PyramidCell randomCell = possibleNextSteps.get(random.nextInt(possibleNextSteps.size()));
                PyramidCell partnerCell = null;

                List<PyramidCell> allCells = cellsPyramid.items();
                for (int i = 0 ; i < allCells.size(); i++) {
                    PyramidCell cell = allCells.get(i);
                    if(cell.getValue() != null && !cell.isStatic() && !cell.isCorrect()) {
                        if(randomCell.getCorrection().equals(cell.getValue())) {
                            partnerCell = cell;
                            break;
                        }
                    }
                }
                if(partnerCell != null) {
                    cells.add(randomCell);
                    cells.add(partnerCell);
                }

            }
        }

        // Empty when no step is found, and always empty for modes other than CLASSIC and
        // DISORDERED.
        return cells;
    }

    /**
     * A cell counts as known when it is static or holds any value. Every unknown cell that
     * isCellSolvableInSolvables accepts is returned, row by row from row 0.
     */
    private List<PyramidCell> calculateNextAvailableStepsForClassicMode(Pyramid<PyramidCell> pyramid) {
        List<PyramidCell> availableStepsCells = new ArrayList<>();

        Pyramid<Boolean> solvablePyramid = new Pyramid<>(pyramid.rowsCount());
        List<PyramidCell> cells = pyramid.items();

        for (PyramidCell cell: cells) {
            if (cell.isStatic() || cell.getValue() != null) {
                solvablePyramid.set(cell.getRow(), cell.getColumn(), true);
            } else {
                solvablePyramid.set(cell.getRow(), cell.getColumn(), false);
            }
        }
        for (int i = 0; i < solvablePyramid.rowsCount(); i++) {
            Pyramid.PyramidRow<Boolean> row = solvablePyramid.row(i);
            for (int j = 0; j < row.itemsCount(); j++) {
                boolean value = row.item(j);
                if(!value && isCellSolvableInSolvables(solvablePyramid, i, j)) {
                    availableStepsCells.add(pyramid.item(i, j));
                }
            }
        }

        return availableStepsCells;
    }

    /**
     * Same scan as the classic version, except that a filled cell counts as known only when its
     * value is correct, because disordered cells are filled from the start.
     */
    private List<PyramidCell> calculateNextAvailableStepsForDisorderedMode(Pyramid<PyramidCell> pyramid) {
        List<PyramidCell> availableStepsCells = new ArrayList<>();

        Pyramid<Boolean> solvablePyramid = new Pyramid<>(pyramid.rowsCount());
        List<PyramidCell> cells = pyramid.items();

        for (PyramidCell cell: cells) {
            if (cell.isStatic() || (cell.getValue() != null && cell.isCorrect())) {
                solvablePyramid.set(cell.getRow(), cell.getColumn(), true);
            } else {
                solvablePyramid.set(cell.getRow(), cell.getColumn(), false);
            }
        }
        for (int i = 0; i < solvablePyramid.rowsCount(); i++) {
            Pyramid.PyramidRow<Boolean> row = solvablePyramid.row(i);
            for (int j = 0; j < row.itemsCount(); j++) {
                boolean value = row.item(j);
                if(!value && isCellSolvableInSolvables(solvablePyramid, i, j)) {
                    availableStepsCells.add(pyramid.item(i, j));
                }
            }
        }

        return availableStepsCells;
    }

    /**
     * Checks whether the cell value can be derived from the already known cells:
     * the two cells below it, a parent together with a sibling, and (when special
     * cases are allowed) the three cells two rows below or both siblings with the
     * cell two rows above.
     */
    private boolean isCellSolvableInSolvables(Pyramid<Boolean> solvablesPyramid, int row, int column) {

        int rowMinusTwo = row - 2;
        int rowMinusOne = row - 1;
        int rowPlusOne = row + 1;
        int rowPlusTwo = row + 2;
        int columnMinusOne = column - 1;
        int columnPlusOne = column + 1;
        int columnPlusTwo = column + 2;

        // From below: the cell equals its left child plus its right child, for example 3 + 5 = 8.
        if(rowPlusOne < solvablesPyramid.rowsCount() && solvablesPyramid.item(rowPlusOne, column) && solvablesPyramid.item(rowPlusOne, columnPlusOne)) {
            return true;
        }
        // The parent in the same column minus the right sibling gives the cell. Example: parent 15
        // with sibling 7 gives 8.
        if(columnPlusOne < solvablesPyramid.row(row).itemsCount() && solvablesPyramid.item(rowMinusOne, column) && solvablesPyramid.item(row, columnPlusOne)) {
            return true;
        }
        // The parent one column to the left minus the left sibling gives the cell. Example: parent
        // 15 with left sibling 8 gives 7.
        if(columnMinusOne >= 0 && solvablesPyramid.item(rowMinusOne, columnMinusOne) && solvablesPyramid.item(row, columnMinusOne)) {
            return true;
        }
        if(gameConfiguration.areSpecialCasesAllowed()) {
            // Three cells two rows down give the cell as a + 2b + c. Example: 3, 5, 2 give 3 + 10
            // + 2 = 15.
            if(rowPlusTwo < solvablesPyramid.rowsCount() && solvablesPyramid.item(rowPlusTwo, column) && solvablesPyramid.item(rowPlusTwo, columnPlusOne) && solvablesPyramid.item(rowPlusTwo, columnPlusTwo)) {
                return true;
            }
            // The cell two rows up equals left + 2 * cell + right, so the cell is (top - left -
            // right) / 2. Example: top 15 with siblings 3 and 2 gives 5.
            if(columnMinusOne >=0 && columnPlusOne < solvablesPyramid.row(row).itemsCount() && solvablesPyramid.item(row, columnMinusOne) && solvablesPyramid.item(row, columnPlusOne) && solvablesPyramid.item(rowMinusTwo, columnMinusOne)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Debug dump of the known-cell grid, one log line per row, with [X] for known and [ ] for
     * unknown.
     */
    private void printSolvablesArray(Pyramid<Boolean> solvablePyramid) {
        SPLog.d("##################################");
        for (int i = 0; i< solvablePyramid.rowsCount(); i++) {
            StringBuilder builder = new StringBuilder();
            for (int j = 0; j< solvablePyramid.row(i).itemsCount(); j++) {
                if(!solvablePyramid.item(i, j)){
                    builder.append("[ ]");
                } else {
                    builder.append("[X]");
                }
            }
            SPLog.d(builder.toString());
        }
    }

    /**
     * Every mode except DISORDERED, including TRIAL and CHALLENGE, starts with empty player cells.
     */
    private void prepareGameForMode() {
        if(gameMode == GameMode.DISORDERED) {
            prepareForDisorderedMode();
        } else {
            prepareForClassicMode();
        }
    }

    public GameConfiguration getGameConfiguration() {
        return gameConfiguration;
    }
}
