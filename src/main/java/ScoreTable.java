/*
 * Keeps a capped high score table as two parallel vectors, sorted by score, and stores it as one
 * record. The constructor replays every stored row through insert, so order and capacity are
 * applied again on load, and any rows beyond capacity are dropped. Ranks count from 1 in every
 * public call.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

/**
 * The high score table, highest first, kept in one record of its record store: a count, then
 * name and score of each row.
 */
public final class ScoreTable {

    private final String storeName;
    private final int capacity;
    /**
     * Index rank - 1 in names and in points always holds the same row.
     */
    private final Vector names = new Vector();
    private final Vector points = new Vector();

    public ScoreTable(String storeName, int capacity) {
        this.storeName = storeName;
        this.capacity = capacity;
        byte[] data = GfxUtil.readRecord(storeName);
        if (data == null) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // A record cut short throws on a read; the rows inserted before that are kept.
            for (int n = in.readInt(); n > 0; n--) {
                insert(in.readUTF(), in.readInt());
            }
        } catch (Exception e) {
        }
    }

    public int size() {
        return names.size();
    }

    public String nameAt(int rank) {
        return (String) names.elementAt(rank - 1);
    }

    public int scoreAt(int rank) {
        return ((Integer) points.elementAt(rank - 1)).intValue();
    }

    /** The rank the score would take, below the rows it ties; 0 when it would not make the table. */
    public int rankOf(int score) {
        int rank = 1;
        // Example: scores 50, 30, 30 and a new 30 pass ranks 1 to 3, since each is at least 30,
        // and stop at 4; with capacity 3 that gives 0.
        while (rank <= size() && scoreAt(rank) >= score) {
            rank++;
        }
        return rank > capacity ? 0 : rank;
    }

    public void insert(String name, int score) {
        int rank = rankOf(score);
        if (rank == 0) {
            return;
        }
        names.insertElementAt(name, rank - 1);
        points.insertElementAt(new Integer(score), rank - 1);
        // A table that was full now holds capacity + 1 rows, so the last row, at index capacity,
        // is removed.
        if (size() > capacity) {
            names.removeElementAt(capacity);
            points.removeElementAt(capacity);
        }
    }

    public void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(size());
            for (int rank = 1; rank <= size(); rank++) {
                out.writeUTF(nameAt(rank));
                out.writeInt(scoreAt(rank));
            }
            GfxUtil.writeRecord(storeName, bytes.toByteArray());
        } catch (Exception e) {
        }
    }
}
