/*
 * Checks ScoreTable ranking and capacity on a table of three. rankOf gives the 1-based place a new
 * score would take, or 0 if it would not fit. Equal scores rank below those already there.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ScoreTableTest {

    @Test
    public void scoresRankHighestFirstTiesBelowAndTheTableKeepsItsCapacity() {
        ScoreTable table = new ScoreTable("Test", 3);
        assertEquals(1, table.rankOf(0));
        table.insert("B", 200);
        table.insert("D", 100);
        table.insert("A", 300);
        // 250 goes after A's 300: rank 2. 200 ties B and goes below it: rank 3. 100 would be
        // fourth in a full table: 0.
        assertEquals(2, table.rankOf(250));
        assertEquals(3, table.rankOf(200));
        assertEquals(0, table.rankOf(100));
        assertEquals(0, table.rankOf(50));

        // C ties B and goes under it, pushing D out; E at 50 does not fit at all.
        table.insert("C", 200);
        table.insert("E", 50);
        assertEquals(3, table.size());
        assertEquals("A B C", table.nameAt(1) + " " + table.nameAt(2) + " " + table.nameAt(3));
        assertEquals(200, table.scoreAt(3));
    }
}
