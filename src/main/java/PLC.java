/*
 * Wraps a jlibmodbus TCP master bound to one slave id and offers read and write calls that take a
 * device name, a radix and a bias. Each call drops the name's first character, parses the rest in
 * the given radix and adds the bias to get the Modbus offset. It then connects if needed, issues
 * one request and disconnects. Any failure inside the request is printed and replaced by a
 * PLCCommunicationException, while a malformed number escapes earlier as a NumberFormatException.
 */
import com.intelligt.modbus.jlibmodbus.Modbus;
import com.intelligt.modbus.jlibmodbus.master.ModbusMaster;
import com.intelligt.modbus.jlibmodbus.master.ModbusMasterFactory;
import com.intelligt.modbus.jlibmodbus.tcp.TcpParameters;

import exception.PLCCommunicationException;

import java.io.IOException;
import java.net.InetAddress;

public class PLC {

    /**
     * The master is created once per instance and reconnected on demand by every operation.
     */
    private ModbusMaster master;
    private int slaveId;

    public PLC(String hostAddress, int port) {
        // The defaults are slave id 1, keep-alive off and auto-incremented transaction ids.
        this(hostAddress, port, 1, false, true);
    }

    public PLC(String hostAddress, int port, int slaveId) {
        this(hostAddress, port, slaveId, false, true);
    }

    public PLC(String hostAddress, int port, int slaveId, boolean isKeepingAlive, boolean openAutoIncrementTransactionId) {
        try {
            TcpParameters tcpParameters = new TcpParameters();
            // A failed name lookup throws UnknownHostException, which is an IOException, so the
            // catch below turns it into an IllegalArgumentException.
            tcpParameters.setHost(InetAddress.getByName(hostAddress));
            tcpParameters.setPort(port);
            tcpParameters.setKeepAlive(isKeepingAlive);
            master = ModbusMasterFactory.createModbusMasterTCP(tcpParameters);
            this.slaveId = slaveId;
            // This is called statically on Modbus, so the flag is not tied to this master and the
            // last constructed instance decides it.
            Modbus.setAutoIncrementTransactionId(openAutoIncrementTransactionId);
        } catch (IOException e) {
            throw new IllegalArgumentException("Unknown host: " + hostAddress, e);
        }
    }

    // = = = = = = = = = = = =
    // THE REAL METHODS ⬇⬇⬇️
    // = = = = = = = = = = = =

    public int[] readCoils(String coil, int radix, int bias, int quantity) throws PLCCommunicationException {
        // The offset is parsed outside the try, so a bad suffix throws NumberFormatException
        // instead of PLCCommunicationException; for example, Y20 with radix 8 and bias 0 gives
        // offset 16.
        int offset = Integer.parseInt(coil.substring(1), radix) + bias;

        try {
            // It connects only when needed, because if an earlier request threw, the disconnect
            // below was skipped and this call reuses the still open link.
            if (!master.isConnected()) {
                master.connect();
            }

            boolean[] coilValues = master.readCoils(slaveId, offset, quantity);
            master.disconnect();

            // jlibmodbus returns whole bytes of bits; only the first quantity are the device's.
            int[] ret = new int[quantity];
            for (int i = 0; i < quantity; i++) {
                ret[i] = coilValues[i] ? 1 : 0;
            }

            return ret;

        } catch (Exception e) {
            // The caught exception is printed but not attached to the one thrown below, so callers
            // see only the message.
            e.printStackTrace();
        }

        // if we reach here, something has gone wrong
        throw new PLCCommunicationException("Coil exception: read");
    }

    public int readCoil(String coil, int radix, int bias) throws PLCCommunicationException {
        return readCoils(coil, radix, bias, 1)[0];
    }

    public int[] readDiscreteInputs(String input, int radix, int bias, int quantity) throws PLCCommunicationException {
        // The offset rule is the same as in readCoils, and discrete inputs are read-only, so this
        // class has no matching write.
        int offset = Integer.parseInt(input.substring(1), radix) + bias;

        try {
            if (!master.isConnected()) {
                master.connect();
            }
            boolean[] discreteInputs = master.readDiscreteInputs(slaveId, offset, quantity);
            master.disconnect();

            int[] ret = new int[quantity];
            for (int i = 0; i < quantity; i++) {
                // Each bit becomes 1 or 0, and only the requested count is kept.
                ret[i] = discreteInputs[i] ? 1 : 0;
            }
            return ret;
        } catch (Exception e) {
            e.printStackTrace();
        }

        throw new PLCCommunicationException("Discrete inputs exception: read");
    }

    public int readDiscreteInput(String input, int radix, int bias) throws PLCCommunicationException {
        return readDiscreteInputs(input, radix, bias, 1)[0];
    }

    public int[] readHoldingRegisters(String register, int radix, int bias, int quantity) throws PLCCommunicationException {
        int offset = Integer.parseInt(register.substring(1), radix) + bias;

        try {
            if (!master.isConnected()) {
                master.connect();
            }

            int[] holdingRegisters = master.readHoldingRegisters(slaveId, offset, quantity);
            master.disconnect();

            // The array is returned as the library gives it, with one int per 16-bit register.
            return holdingRegisters;
        } catch (Exception e) {
            e.printStackTrace();
        }

        throw new PLCCommunicationException("Holding registers exception: read");
    }

    /**
     * This single-value overload shares the plural name and returns element 0 of a one-register
     * read.
     */
    public int readHoldingRegisters(String register, int radix, int bias) throws PLCCommunicationException {
        return readHoldingRegisters(register, radix, bias, 1)[0];
    }

    /**
     * This reads function code 4 input registers, and no device letter in MitsubishiFX5U maps to
     * this method.
     */
    public int[] readInputRegister(String register, int radix, int bias, int quantity) throws PLCCommunicationException {
        int offset = Integer.parseInt(register.substring(1), radix) + bias;

        try {
            if (!master.isConnected()) {
                master.connect();
            }

            int[] inputRegisters = master.readInputRegisters(slaveId, offset, quantity);
            master.disconnect();

            return inputRegisters;
        } catch (Exception e) {
            e.printStackTrace();
        }

        throw new PLCCommunicationException("Input registers exception: read");
    }

    public int readInputRegister(String register, int radix, int bias) throws PLCCommunicationException {
        return readInputRegister(register, radix, bias, 1)[0];
    }

    public void writeSingleCoil(String coil, int radix, int bias, int value) throws PLCCommunicationException {
        int offset = Integer.parseInt(coil.substring(1), radix) + bias;

        try {
            if (!master.isConnected()) {
                master.connect();
            }

            // Any nonzero value switches the coil on, so 2 and -1 both write true.
            master.writeSingleCoil(slaveId, offset, value != 0);

            master.disconnect();
            return;

        } catch (Exception e) {
            e.printStackTrace();
        }

        // if we reach here, something has gone wrong
        throw new PLCCommunicationException("Coil exception: write");
    }

    public void writeMultiCoils(String coil, int radix, int bias, int[] value) throws PLCCommunicationException {
        int offset = Integer.parseInt(coil.substring(1), radix) + bias;

        try {
            if (!master.isConnected()) {
                master.connect();
            }

            // Each int becomes a coil state by the same nonzero rule, and the array length sets
            // the coil count.
            boolean[] coilValues = new boolean[value.length];
            for (int i = 0; i < value.length; i++) {
                coilValues[i] = value[i] != 0;
            }

            master.writeMultipleCoils(slaveId, offset, coilValues);

            master.disconnect();
            return;

        } catch (Exception e) {
            e.printStackTrace();
        }

        // if we reach here, something has gone wrong
        throw new PLCCommunicationException("Coil exception: write");
    }

    public void writeSingleRegister(String register, int radix, int bias, int value) throws PLCCommunicationException {
        int offset = Integer.parseInt(register.substring(1), radix) + bias;

        try {
            if (!master.isConnected()) {
                master.connect();
            }

            // The int goes to the library unchanged, with no range check here.
            master.writeSingleRegister(slaveId, offset, value);
            master.disconnect();
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // if we reach here, something has gone wrong
        throw new PLCCommunicationException("Register exception: write single register");
    }

    public void writeMultiRegisters(String register, int radix, int bias, int[] value) throws PLCCommunicationException {
        int offset = Integer.parseInt(register.substring(1), radix) + bias;

        try {
            if (!master.isConnected()) {
                master.connect();
            }

            // This writes value.length registers starting at offset in one request.
            master.writeMultipleRegisters(slaveId, offset, value);
            master.disconnect();
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // if we reach here, something has gone wrong
        throw new PLCCommunicationException("Register exception: write multiple registers");
    }

}
