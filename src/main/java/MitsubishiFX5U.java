/*
 * Maps FX5U device names such as D100, M20, X7 or Y17 onto Modbus requests made through the
 * inherited PLC methods. The first letter of a name picks the request kind and also the radix and
 * bias that turn the rest of the name into an offset. Instances come only from the static getPlc
 * methods, which pass their arguments through the private holder and constructors to PLC. Reads
 * cover D, M, X and Y; writes cover D, M and Y.
 */
import exception.PLCCommunicationException;
import exception.WrongNameOrFunctionException;

public class MitsubishiFX5U extends PLC {

    private MitsubishiFX5U(String hostAddress, int port) {
        super(hostAddress, port);
    }

    private MitsubishiFX5U(String hostAddress, int port, int slaveId) {
        super(hostAddress, port, slaveId);
    }

    private MitsubishiFX5U(String hostAddress, int port, int slaveId, boolean isKeepingAlive, boolean openAutoIncrementTransactionId) {
        super(hostAddress, port, slaveId, isKeepingAlive, openAutoIncrementTransactionId);
    }

    /**
     * A fresh holder is built on each getPlc call, so every call returns a new MitsubishiFX5U with
     * its own Modbus master rather than a shared one.
     */
    private static class MitsubishiFX5UHolder {
        private MitsubishiFX5U plc;

        private MitsubishiFX5UHolder(String hostAddress, int port, int slaveId, boolean isKeepingAlive, boolean openAutoIncrementTransactionId) {
            plc = new MitsubishiFX5U(hostAddress, port, slaveId, isKeepingAlive, openAutoIncrementTransactionId);
        }

        private MitsubishiFX5UHolder(String hostAddress, int port, int slaveId) {
            plc = new MitsubishiFX5U(hostAddress, port, slaveId);
        }

        private MitsubishiFX5UHolder(String hostAddress, int port) {
            plc = new MitsubishiFX5U(hostAddress, port);
        }
    }

    public static MitsubishiFX5U getPlc(String hostAddress, int port, int slaveId, boolean isKeepingAlive, boolean openAutoIncrementTransactionId) {
        return new MitsubishiFX5UHolder(hostAddress, port, slaveId, isKeepingAlive, openAutoIncrementTransactionId).plc;
    }

    public static MitsubishiFX5U getPlc(String hostAddress, int port, int slaveId) {
        return new MitsubishiFX5UHolder(hostAddress, port, slaveId).plc;
    }

    public static MitsubishiFX5U getPlc(String hostAddress, int port) {
        return new MitsubishiFX5UHolder(hostAddress, port).plc;
    }

    // = = = = = = = = = = = =
    // THE REAL METHODS ⬇⬇⬇️
    // = = = = = = = = = = = =

    private final int biasY = 0;
    /**
     * This is added to the decimal M number, so M100 becomes offset 100 + 8192 = 8292, while D, X
     * and Y start at zero.
     */
    private final int biasM = 8192;
    private final int biasD = 0;
    private final int biasX = 0;
    /**
     * X and Y numbers are read as octal, so Y17 parses to offset 15, and a digit 8 or 9 fails with
     * NumberFormatException.
     */
    private final int radixY = 8;
    private final int radixM = 10;
    private final int radixD = 10;
    private final int radixX = 8;

    public int readOne(String name) throws PLCCommunicationException, WrongNameOrFunctionException {
        return readMany(name, 1)[0];
    }

    public int getRadixD() {
        return radixD;
    }

    public int getRadixM() {
        return radixM;
    }

    public int getRadixX() {
        return radixX;
    }

    public int getRadixY() {
        return radixY;
    }

    public int[] readMany(String name, int quantity) throws PLCCommunicationException, WrongNameOrFunctionException {
        // An empty name throws StringIndexOutOfBoundsException here, and the letter is case
        // sensitive, so lowercase names reach the default branch.
        char type = name.charAt(0);

        switch (type) {
            case 'D':
                return readHoldingRegisters(name, radixD, biasD, quantity);
            case 'M':
                return readCoils(name, radixM, biasM, quantity);
            case 'X':
                return readDiscreteInputs(name, radixX, biasX, quantity);
            case 'Y':
                return readCoils(name, radixY, biasY, quantity);
            default:
                throw new WrongNameOrFunctionException("READ FROM " + name);
        }
    }

    public void writeOne(String name, int value) throws PLCCommunicationException, WrongNameOrFunctionException {
        // X has no case here, so writing to an input name throws WrongNameOrFunctionException just
        // as an unknown letter does.
        char type = name.charAt(0);

        switch (type) {
            case 'D':
                writeSingleRegister(name, radixD, biasD, value);
                break;
            case 'M':
                writeSingleCoil(name, radixM, biasM, value);
                break;
            case 'Y':
                writeSingleCoil(name, radixY, biasY, value);
                break;
            default:
                throw new WrongNameOrFunctionException("WRITE TO " + name);
        }
    }

    /**
     * The whole array is sent in one request from the named start offset, and X is rejected as in
     * writeOne.
     */
    public void writeMany(String name, int[] value) throws PLCCommunicationException, WrongNameOrFunctionException {
        char type = name.charAt(0);

        switch (type) {
            case 'D':
                writeMultiRegisters(name, radixD, biasD, value);
                break;
            case 'M':
                writeMultiCoils(name, radixM, biasM, value);
                break;
            case 'Y':
                writeMultiCoils(name, radixY, biasY, value);
                break;
            default:
                throw new WrongNameOrFunctionException("WRITE TO " + name);
        }
    }
}
