/*
 * Sends every value over one MitsubishiFX5U link as an int, with 1 and 0 for bits, and prints each
 * read right after the write it should match.
 */
import java.util.Arrays;

/**
 * Usage: Example <host> <port>. Writes and reads back a D register, an M relay and three Y
 * outputs of an FX5U, then reads four X inputs.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        MitsubishiFX5U plc = MitsubishiFX5U.getPlc(args[0], Integer.parseInt(args[1]));

        plc.writeOne("D100", 1234);
        System.out.println("D100 = " + plc.readOne("D100"));

        plc.writeOne("M100", 1);
        System.out.println("M100 = " + plc.readOne("M100"));

        plc.writeMany("Y0", new int[]{1, 0, 1});
        System.out.println("Y0..Y2 = " + Arrays.toString(plc.readMany("Y0", 3)));

        // X inputs are only read, because MitsubishiFX5U refuses writes to X names.
        System.out.println("X0..X3 = " + Arrays.toString(plc.readMany("X0", 4)));
    }
}
