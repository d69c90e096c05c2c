import static org.junit.Assert.assertEquals;

import com.nttdocomo.io.PhoneData;
import com.nttdocomo.ui.Display;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** A disk image boots through a stand-in BIOS that uses only the RAM adapter's registers. */
public class Mapper020Test {
    /**
     * The stand-in BIOS at $E000: starts the motor, reads the disk info, file amount and file
     * header blocks, loads the file to the address its header names and jumps there. Routines for
     * the programs: $E009 load, $E045 motor, $E05C start a block, $E067 skip Y bytes, $E06E read a
     * byte, $E079 write a byte, $E07C wait a byte time.
     */
    static final int[] BIOS = {
        0x78, 0xa2, 0xff, 0x9a, 0xa9, 0x01, 0x8d, 0x23, 0x40,
        0x20, 0x45, 0xe0, 0x20, 0x5c, 0xe0, 0xa0, 58, 0x20, 0x67, 0xe0,
        0x20, 0x5c, 0xe0, 0xa0, 4, 0x20, 0x67, 0xe0,
        0x20, 0x5c, 0xe0, 0xa2, 0x00, 0x20, 0x6e, 0xe0, 0x95, 0x00, 0xe8, 0xe0, 18, 0xd0, 0xf6,
        0x20, 0x5c, 0xe0, 0x20, 0x6e, 0xe0, 0xa0, 0x00,
        0x20, 0x6e, 0xe0, 0x91, 0x0b, 0xc8, 0xc4, 0x0d, 0xd0, 0xf6,
        0xa9, 0x26, 0x8d, 0x25, 0x40, 0x6c, 0x0b, 0x00,
        // motor: off with the transfer reset, on, released; wait until ready
        0xa9, 0x26, 0x8d, 0x25, 0x40, 0xa9, 0x27, 0x8d, 0x25, 0x40, 0xa9, 0x25, 0x8d, 0x25, 0x40,
        0xad, 0x32, 0x40, 0x29, 0x02, 0xd0, 0xf9, 0x60,
        // start: clear and set bit 6, so the next start mark begins a block
        0xa9, 0x25, 0x8d, 0x25, 0x40, 0xa9, 0x65, 0x8d, 0x25, 0x40, 0x60,
        0x20, 0x6e, 0xe0, 0x88, 0xd0, 0xfa, 0x60,
        0xad, 0x30, 0x40, 0x29, 0x02, 0xf0, 0xf9, 0xad, 0x31, 0x40, 0x60,
        0x8d, 0x24, 0x40, 0xad, 0x30, 0x40, 0x29, 0x02, 0xf0, 0xf9, 0x60,
        0x40};

    /**
     * The 8K image covers $E000-$FFFF. NMI and IRQ point at $E084, the closing RTI, and reset at
     * $E000.
     */
    static byte[] bios() {
        byte[] b = new byte[0x2000];
        for (int i = 0; i < BIOS.length; i++) b[i] = (byte) BIOS[i];
        int[] vectors = {0xe084, 0xe000, 0xe084};
        // Each vector is stored low byte first: i / 2 picks the vector, and i % 2 picks its byte.
        for (int i = 0; i < 6; i++) b[0x1ffa + i] = (byte) (vectors[i / 2] >> (i % 2 * 8));
        return b;
    }

    /** One side holding one file loaded at $8000. */
    static byte[] side(int... program) {
        // Layout: disk info block at 0 (56 bytes), file amount block at 56 with one file, file
        // header at 58, file data block at 74.
        byte[] s = new byte[65500];
        s[0] = 1;
        System.arraycopy("*NINTENDO-HVC*".getBytes(), 0, s, 1, 14);
        s[56] = 2;
        s[57] = 1;
        s[58] = 3;
        // Header bytes 11-12 give load address $8000 and byte 13 the size. The high size byte
        // stays 0, so a program is at most 255 bytes.
        s[58 + 12] = (byte) 0x80;
        s[58 + 13] = (byte) program.length;
        s[74] = 4;
        for (int i = 0; i < program.length; i++) s[75 + i] = (byte) program[i];
        return s;
    }

    static byte[] fds(byte[]... sides) {
        // A 16-byte header, "FDS", $1A and the side count, then each side's 65500 bytes at 16 +
        // 65500·i.
        byte[] f = new byte[16 + 65500 * sides.length];
        System.arraycopy(new byte[] {'F', 'D', 'S', 0x1a, (byte) sides.length}, 0, f, 0, 5);
        for (int i = 0; i < sides.length; i++) System.arraycopy(sides[i], 0, f, 16 + 65500 * i, 65500);
        return f;
    }

    /** Stores v at $0300+i, marks the program done and loops. */
    static int[] result(int i, int v) {
        // JMP $800A sits at $800A, so the program spins after storing $5A at $07FF.
        return new int[] {0xa9, v, 0x8d, 0x00 + i, 0x03, 0xa9, 0x5a, 0x8d, 0xff, 0x07, 0x4c, 0x0a, 0x80};
    }

    static File sd() throws Exception {
        File sd = PhoneData.dir("sd");
        Files.write(new File(sd, "DISKSYS.ROM").toPath(), bios());
        return sd;
    }

    static NESCore start(byte[] image) throws Exception {
        TestRom.freshPhone();
        sd();
        return TestRom.start(image);
    }

    static void await(NESCore core, int addr, int v) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (core.RAM[addr] != (byte) v && System.currentTimeMillis() < end) Thread.sleep(5);
        assertEquals((byte) v, core.RAM[addr]);
    }

    @Test
    public void bootsTheDisk() throws Exception {
        NESCore core = start(fds(side(result(0, 0xa5))));
        await(core, TestRom.DONE, 0x5a);
        TestRom.stop(core);
        assertEquals(0xa5, TestRom.out(core, 0));
        // The BIOS read the file header's CRC into $10: CRC-16/KERMIT of $80 and the block.
        assertEquals(0x0f38, (core.RAM[0x10] & 0xff) | core.RAM[0x11] << 8);
    }

    @Test
    public void changesTheSide() throws Exception {
        // Waits for the disk to go out and come back, then loads again.
        int[] wait = {0xa9, 1, 0x8d, 0x00, 0x03, 0xad, 0x32, 0x40, 0x29, 1, 0xf0, 0xf9, 0x8d, 0x01, 0x03,
            0xad, 0x32, 0x40, 0x29, 1, 0xd0, 0xf9, 0x4c, 0x09, 0xe0};
        // The first side stores 1 at $300 and waits until $4032 bit 0 is set. It stores again and
        // waits until the bit clears, then reloads through $E009.
        NESCore core = start(fds(side(wait), side(result(2, 2))));
        await(core, TestRom.OUT, 1);
        // The reload reads side 2, whose program stores 2 at $302.
        core.request(NESCore.REQUEST_CHDISK, 2);
        await(core, TestRom.DONE, 0x5a);
        TestRom.stop(core);
        assertEquals(1, TestRom.out(core, 1));
        assertEquals(2, TestRom.out(core, 2));
        assertEquals(2, core.get_disk_side());
    }

    @Test
    public void keepsAWrittenDisk() throws Exception {
        // Reads the disk info block, then writes a file amount block of 7 after it.
        int[] write = {0x20, 0x45, 0xe0, 0x20, 0x5c, 0xe0, 0xa0, 58, 0x20, 0x67, 0xe0,
            0xa9, 0x21, 0x8d, 0x25, 0x40, 0xa9, 0x00, 0x20, 0x79, 0xe0,
            0xa9, 0x61, 0x8d, 0x25, 0x40, 0xa9, 0x80, 0x20, 0x79, 0xe0,
            0xa9, 0x02, 0x20, 0x79, 0xe0, 0xa9, 0x07, 0x20, 0x79, 0xe0,
            0xa9, 0x71, 0x8d, 0x25, 0x40, 0x20, 0x7c, 0xe0, 0xa9, 0x26, 0x8d, 0x25, 0x40,
            0xa9, 0x5a, 0x8d, 0xff, 0x07, 0x4c, 0x3b, 0x80};
        byte[] image = fds(side(write));
        // The application starts in the ROM menu on ROM 001.
        NESCanvas canvas = Phone.start();
        // The image is written only after Phone.start. SELECT then loads ROM 001 from the sd
        // folder.
        Files.write(new File(sd(), "001.NES").toPath(), image);
        Phone.press(Display.KEY_SELECT);
        NESCore core = Phone.core(canvas);
        await(core, TestRom.DONE, 0x5a);
        TestRom.stop(core);
        // The written disk is kept in 001.DAT, with the same 16-byte header as the image. Side
        // offset 56 is file byte 72.
        byte[] dat = Files.readAllBytes(new File(sd(), "001.DAT").toPath());
        assertEquals(2, dat[16 + 56]);
        assertEquals(7, dat[16 + 57]);
        // Loaded again, the disk is the written one.
        NESCore again = new NESCore(canvas, new PSGi());
        again.init();
        // The image passed in still holds 1 at offset 57. Reading 7 shows the saved disk takes its
        // place.
        assertEquals(0, again.load_rom(new ByteArrayInputStream(image)));
        assertEquals(7, again.DISK[0][57]);
    }
}
