package unnamed;

import java.util.Vector;

/**
 * One scene's event scripts. Event i's script is field 11 of record i of the scene's event table
 * /event/m&lt;scene&gt; (RecordTable, fields 0 to 10 as GameData.loadEvents reads them): one UTF
 * string holding one command per line ("\n"), each command being its opcode and then its
 * arguments, all separated by "|", e.g. "4|0|Hello there.|0\n19". Positions count commands from
 * 0, and jump targets are such positions. Arguments are read by position within the current
 * command: readInt parses a decimal number, readBoolean is true for 1, readString returns the
 * text as written. An empty string is an event without a script.
 */
public final class ScriptReader {

    private RecordTable table;
    private String[][] commands;
    private int current;
    private int next;

    public ScriptReader(int sceneId) {
        table = new RecordTable("/event/m" + sceneId);
    }

    /**
     * Makes event id's script the current one and starts reading it at its first command; returns
     * its command count, 0 for none.
     */
    private int select(int id) {
        String[] lines = split(table.readRecord(id).getString(11), '\n');
        commands = new String[lines.length][];
        for (int i = 0; i < lines.length; i++) {
            commands[i] = split(lines[i], '|');
        }
        next = 0;
        return commands.length;
    }

    /**
     * Before a run starts, position is an event id and its script is picked (see select); during
     * the run it is a command position, and the opcode there is returned.
     */
    public final int opcodeAt(int position) {
        if (!ScriptRunner.getInstance().running) {
            return select(position);
        }
        return Integer.parseInt(commands[position][0]);
    }

    public final int nextOpcode() {
        current = next++;
        return opcodeAt(current);
    }

    public final int jumpTo(int position) {
        next = position;
        return nextOpcode();
    }

    /**
     * Reading goes back to the command after the current one.
     */
    public final void rewind() {
        next = current + 1;
    }

    /**
     * The position at which reading ends: the command count.
     */
    public final int readPosition() {
        return commands.length;
    }

    public final String readString(int argument) {
        return commands[current][argument + 1];
    }

    public final int readInt(int argument) {
        return Integer.parseInt(readString(argument));
    }

    public final boolean readBoolean(int argument) {
        return readInt(argument) == 1;
    }

    private static String[] split(String text, char separator) {
        Vector parts = new Vector();
        if (text.length() > 0) {
            int start = 0;
            for (int end; (end = text.indexOf(separator, start)) >= 0; start = end + 1) {
                parts.addElement(text.substring(start, end));
            }
            parts.addElement(text.substring(start));
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }
}
