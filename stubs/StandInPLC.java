/*
 * Starts a jlibmodbus TCP slave on loopback at server address 1, whose four tables of 65536
 * entries each keep what is written.
 */
import com.intelligt.modbus.jlibmodbus.data.DataHolder;
import com.intelligt.modbus.jlibmodbus.data.ModbusCoils;
import com.intelligt.modbus.jlibmodbus.data.ModbusHoldingRegisters;
import com.intelligt.modbus.jlibmodbus.exception.ModbusIOException;
import com.intelligt.modbus.jlibmodbus.slave.ModbusSlave;
import com.intelligt.modbus.jlibmodbus.slave.ModbusSlaveFactory;
import com.intelligt.modbus.jlibmodbus.tcp.TcpParameters;

/**
 * A stand-in for the PLC, not a real device: a Modbus TCP slave (slave id 1) built on
 * jlibmodbus's own slave. It keeps what is written and answers what it holds, in all four tables,
 * each with every Modbus address (M relays start at coil 8192).
 */
public class StandInPLC {

    private static final int SIZE = 65536;

    public static ModbusSlave start(int port) throws ModbusIOException {
        ModbusSlave slave = ModbusSlaveFactory.createModbusSlaveTCP(new TcpParameters("127.0.0.1", port, true));
        DataHolder data = new DataHolder();
        data.setCoils(new ModbusCoils(SIZE));
        data.setDiscreteInputs(new ModbusCoils(SIZE));
        data.setHoldingRegisters(new ModbusHoldingRegisters(SIZE));
        data.setInputRegisters(new ModbusHoldingRegisters(SIZE));
        slave.setDataHolder(data);
        slave.setServerAddress(1);
        slave.listen();
        return slave;
    }

    // Usage: StandInPLC <port>
    public static void main(String[] args) throws ModbusIOException {
        start(Integer.parseInt(args[0]));
        System.out.println("Stand-in PLC listening on port " + args[0]);
    }
}
