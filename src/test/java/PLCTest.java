/*
 * Runs the PLC and MitsubishiFX5U clients against one Modbus slave, started once for the class on
 * a free loopback port, and checks their results by seeding or reading its DataHolder directly.
 * The static port, device and data are shared by every test, so values one test leaves stay for
 * the next. The read and write tests pin down the name mapping: the characters after the first
 * letter are parsed in the given radix, and the bias is then added.
 */
import com.intelligt.modbus.jlibmodbus.data.DataHolder;
import com.intelligt.modbus.jlibmodbus.slave.ModbusSlave;

import exception.PLCCommunicationException;
import exception.WrongNameOrFunctionException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.net.ServerSocket;

import static org.junit.Assert.*;

/**
 * PLC and MitsubishiFX5U against the stand-in PLC on loopback. Each test uses its own addresses.
 */
public class PLCTest {

    private static final String HOST = "127.0.0.1";
    private static int port;
    private static ModbusSlave device;
    private static DataHolder data;

    @BeforeClass
    public static void startDevice() throws Exception {
        port = freePort();
        device = StandInPLC.start(port);
        data = device.getDataHolder();
    }

    @AfterClass
    public static void stopDevice() throws Exception {
        device.shutdown();
    }

    /**
     * Binding port 0 lets the system pick a free port, and the socket is closed on return, so the
     * slave can bind that port or, in the unreachable test, nothing listens on it.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    public void everyWayOfBuildingALinkReachesTheDevice() throws Exception {
        // Every link reads "D500" in radix 10 with no bias, which is register 500, so each
        // constructor form must reach the slave at id 1.
        data.writeHoldingRegister(500, 42);
        PLC[] plcs = {
                new PLC(HOST, port), new PLC(HOST, port, 1), new PLC(HOST, port, 1, true, false),
                MitsubishiFX5U.getPlc(HOST, port), MitsubishiFX5U.getPlc(HOST, port, 1),
                MitsubishiFX5U.getPlc(HOST, port, 1, false, true)};
        for (PLC plc : plcs) {
            assertEquals(42, plc.readHoldingRegisters("D500", 10, 0));
        }
    }

    @Test(expected = PLCCommunicationException.class)
    public void aPlcGivenAnotherSlaveIdIsNotAnswered() throws Exception {
        // The device answers only server address 1, so a request to id 2 must end in
        // PLCCommunicationException.
        new PLC(HOST, port, 2).readHoldingRegisters("D500", 10, 0);
    }

    @Test
    public void readsReturnWhatTheDeviceHoldsAtTheParsedNumberPlusTheBias() throws Exception {
        PLC plc = new PLC(HOST, port);
        data.writeCoil(8292, true);
        data.getDiscreteInputs().set(10, true);
        data.writeHoldingRegisterRange(12, new int[]{77, 78});
        data.getInputRegisters().setRange(20, new int[]{55, 56});

        // M100 in radix 10 plus bias 8192 is coil 8292; X12 in radix 8 is input 10; DC in radix 16
        // is register 12; R10 plus bias 10 is input register 20.
        assertEquals(1, plc.readCoil("M100", 10, 8192));
        assertEquals(1, plc.readDiscreteInput("X12", 8, 0));
        assertEquals(77, plc.readHoldingRegisters("D12", 10, 0));
        assertArrayEquals(new int[]{77, 78}, plc.readHoldingRegisters("DC", 16, 0, 2));
        assertEquals(55, plc.readInputRegister("R10", 10, 10));
        assertArrayEquals(new int[]{55, 56}, plc.readInputRegister("R20", 10, 0, 2));
    }

    @Test
    public void bitReadsReturnExactlyTheQuantityAsked() throws Exception {
        PLC plc = new PLC(HOST, port);
        data.writeCoilRange(3, new boolean[]{true, false, true});
        data.getDiscreteInputs().setRange(30, new boolean[]{true, true, false});

        // assertArrayEquals also checks length, so three bits must come back as three ints even
        // though Modbus packs bits into whole bytes. Y3 in octal is coil 3, and X36 is input 30.
        assertArrayEquals(new int[]{1, 0, 1}, plc.readCoils("Y3", 8, 0, 3));
        assertArrayEquals(new int[]{1, 1, 0}, plc.readDiscreteInputs("X36", 8, 0, 3));
    }

    @Test
    public void writesLeaveTheValuesInTheDevice() throws Exception {
        PLC plc = new PLC(HOST, port);
        // Y40 in octal is coil 32, and any nonzero int writes true, so 5 sets it; in the next call
        // 2 and -1 set coils 40 and 42.
        plc.writeSingleCoil("Y40", 8, 0, 5);
        plc.writeMultiCoils("Y50", 8, 0, new int[]{2, 0, -1});
        plc.writeSingleRegister("D600", 10, 0, 123);
        plc.writeMultiRegisters("D610", 10, 0, new int[]{1, 2, 3});

        assertTrue(data.getCoils().get(32));
        assertArrayEquals(new boolean[]{true, false, true}, data.readCoilRange(40, 3));
        assertEquals(123, data.readHoldingRegister(600));
        assertArrayEquals(new int[]{1, 2, 3}, data.readHoldingRegisterRange(610, 3));

        plc.writeSingleCoil("Y40", 8, 0, 0);
        assertFalse(data.getCoils().get(32));
    }

    @Test
    public void fx5uNamesPickTheTableAndRadix() throws Exception {
        MitsubishiFX5U plc = MitsubishiFX5U.getPlc(HOST, port);
        data.getDiscreteInputs().set(8, true);

        // D names are decimal holding registers, so these writes fill 700 to 702. Y names are
        // octal, so Y17 is coil 15 and Y20 is coil 16.
        plc.writeOne("D700", 9);
        plc.writeMany("D701", new int[]{10, 11});
        plc.writeOne("Y17", 1);
        plc.writeMany("Y20", new int[]{1, 1});

        assertArrayEquals(new int[]{9, 10, 11}, data.readHoldingRegisterRange(700, 3));
        assertArrayEquals(new boolean[]{true, true, true}, data.readCoilRange(15, 3));
        assertEquals(9, plc.readOne("D700"));
        assertArrayEquals(new int[]{1, 1, 1}, plc.readMany("Y17", 3));
        assertEquals(1, plc.readOne("X10"));
    }

    @Test
    public void fx5uMRelaysReadBackWhatWasWritten() throws Exception {
        MitsubishiFX5U plc = MitsubishiFX5U.getPlc(HOST, port);
        plc.writeOne("M200", 1);
        plc.writeMany("M210", new int[]{1, 1, 0});

        assertEquals(1, plc.readOne("M200"));
        assertArrayEquals(new int[]{1, 1, 0}, plc.readMany("M210", 3));
        // M names map to coils in decimal plus 8192, so M200 is coil 8392.
        assertTrue(data.getCoils().get(8392));
    }

    @Test
    public void anUnreachableDeviceGivesPLCCommunicationException() throws Exception {
        // Nothing listens on a fresh freePort, so both reads and writes must fail with
        // PLCCommunicationException.
        MitsubishiFX5U plc = MitsubishiFX5U.getPlc(HOST, freePort());
        assertThrows(PLCCommunicationException.class, () -> plc.readOne("D0"));
        assertThrows(PLCCommunicationException.class, () -> plc.writeOne("Y0", 1));
    }

    @Test
    public void fx5uRejectsWritesToXAndLettersWithNoMapping() {
        MitsubishiFX5U plc = MitsubishiFX5U.getPlc(HOST, port);
        // X names are input-only, so both write forms are refused, and Z has no mapping at all.
        assertThrows(WrongNameOrFunctionException.class, () -> plc.writeOne("X0", 1));
        assertThrows(WrongNameOrFunctionException.class, () -> plc.writeMany("X0", new int[]{1}));
        assertThrows(WrongNameOrFunctionException.class, () -> plc.readOne("Z0"));
        assertThrows(WrongNameOrFunctionException.class, () -> plc.writeOne("Z0", 1));
    }
}
