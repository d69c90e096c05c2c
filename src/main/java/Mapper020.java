import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Famicom Disk System: the RAM adapter (32K PRG RAM at $6000-$DFFF, the disk BIOS at $E000, 8K CHR
 * RAM, a timer IRQ and the disk interface) and the disk drive. The sound registers are left out.
 */
public final class Mapper020 extends Mapper {

    // A byte passes the head every 149 CPU cycles, counted here in twelfths of a cycle.
    private static final int BYTE_TIME = 149 * 12;
    // The disk starts with 28300 zero bits, and each later block follows a gap of 976 zero bits.
    private static final int LEAD_IN = 28300 / 8;
    /**
     * 976 bits are exactly 122 bytes, while the lead-in's 28300 bits truncate to 3537 bytes.
     */
    private static final int GAP = 976 / 8;
    // With the disk out the drive reports no disk for about half a second, so the BIOS sees it.
    private static final int EJECT_TIME = 1364 * 262 * 30;
    // Where the head is: in a gap, in a block's data, on its two CRC bytes, or past the last block.
    private static final int ST_GAP = 0, ST_DATA = 1, ST_CRC = 2, ST_BLANK = 3;

    // Pages 4-6 ($8000-$DFFF), each with the two spill bytes that set_cpu_bank keeps on a page.
    private final byte[][] ram = new byte[3][0x2002];

    private int io;          // $4023: bit 0 enables the disk registers and the timer
    private int reload;      // $4020/$4021
    /**
     * Counts down once per CPU cycle from reload.
     */
    private int counter;
    private int timer_ctrl;  // $4022: bit 0 repeat, bit 1 enabled
    private int timer_clock; // twelfths of a cycle not yet counted
    private boolean timer_irq, disk_irq;
    private int status;      // $4030: bit 0 timer IRQ, bit 1 byte transferred, bit 6 end of head
    private int ctrl;        // $4025
    /**
     * write_data is the byte the adapter puts on the disk next, and read_data is the last byte
     * read.
     */
    private int write_data, read_data;

    private int side;        // side in the drive, 0-based
    private int eject;       // twelfths of a cycle left with no disk in the drive
    private int pos;         // next byte of the side under the head, in nes.DISK[side]
    private int state, count; // head state, and the bytes left in that state
    private int crc;
    private int block_start; // where the block under the head starts
    /**
     * Kept across rewind and side changes; only Reset and the next file header block change it.
     */
    private int header;      // where the last file header block starts; it gives the file size
    private boolean sync;    // the start mark has passed, so bytes are transferred
    /**
     * Twelfths of a cycle toward the next byte time; after Clock it stays below BYTE_TIME.
     */
    private int disk_clock;

    public Mapper020(NESCore parent) {
        super(parent);
        parent.exclk_mapper = true;
    }

    /** Page 3 is nes.SRAM, pages 4-6 the RAM here, page 7 the BIOS. The RAM keeps its contents. */
    public final void Reset() {
        nes.cpu_map[4] = ram[0];
        nes.cpu_map[5] = ram[1];
        nes.cpu_map[6] = ram[2];
        nes.cpu_map[7] = nes.BIOS;
        // Pages 3-6 take their spill bytes from the page above. This loop fills them once, and
        // MemoryWrite keeps pages 4-6 current after that. Page 7's spill bytes are left as they
        // are.
        for (int i = 3; i < 7; i++) {
            nes.cpu_map[i][0x2000] = nes.cpu_map[i + 1][0];
            nes.cpu_map[i][0x2001] = nes.cpu_map[i + 1][1];
        }
        io = reload = counter = timer_ctrl = timer_clock = 0;
        timer_irq = disk_irq = false;
        status = ctrl = write_data = read_data = 0;
        // Side 1 starts in the drive.
        side = 0;
        eject = 0;
        header = 0;
        rewind();
    }

    /** The RAM at $8000-$DFFF; the BIOS at $E000 is ROM. */
    public final void MemoryWrite(int addr, int data) {
        if (addr >= 0xe000) return;
        int off = addr & 0x1fff;
        nes.cpu_map[addr >> 13][off] = (byte) data;
        // The page before keeps a copy of this page's first two bytes.
        if (off < 2) nes.cpu_map[(addr >> 13) - 1][0x2000 + off] = (byte) data;
    }

    public final void MemoryWriteLow(int addr, int data) {
        if (addr == 0x4023) {
            io = data;
            // Disabling the disk registers also stops the timer and drops its IRQ.
            if ((data & 1) == 0) {
                timer_ctrl = 0;
                timer_irq = false;
                irq();
            }
            return;
        }
        // With bit 0 clear, writes to $4020-$4025 are dropped.
        if ((io & 1) == 0) return;
        switch (addr) {
        case 0x4020:
            reload = (reload & 0xff00) | data;
            break;
        case 0x4021:
            reload = (reload & 0x00ff) | (data << 8);
            break;
        case 0x4022:
            // Enabling the timer loads the counter from the reload value. Every write acknowledges.
            timer_ctrl = data & 3;
            if ((data & 2) != 0) counter = reload;
            timer_irq = false;
            status &= ~1;
            irq();
            break;
        case 0x4024:
            write_data = data;
            // Writing the next byte acknowledges the byte IRQ, as reading $4031 does.
            status &= ~2;
            disk_irq = false;
            irq();
            break;
        case 0x4025:
            // Bit 0 motor on, bit 1 transfer reset, bit 2 read (0 write), bit 3 horizontal
            // mirroring, bit 4 CRC transfer, bit 6 start of a block transfer, bit 7 byte IRQ.
            ctrl = data;
            set_mirroring((data & 8) != 0 ? NESCore.MIRROR_HORIZ : NESCore.MIRROR_VERT);
            // Clearing bit 6 drops the sync, so the next transfer waits for another start mark.
            if ((data & 0x40) == 0) sync = false;
            // With the motor stopped or the transfer reset held, the head goes back to the start.
            if ((data & 3) != 1) rewind();
            break;
        }
    }

    public final int MemoryReadLow(int addr) {
        switch (addr) {
        case 0x4030: {
            // The timer and byte flags are cleared on read, and both IRQs acknowledged.
            int v = status;
            // Bit 6 (end of head) survives the read; only rewind clears it.
            status &= ~3;
            timer_irq = disk_irq = false;
            irq();
            return v;
        }
        case 0x4031:
            status &= ~2;
            disk_irq = false;
            irq();
            return read_data;
        case 0x4032:
            // Bit 0 no disk, bit 1 not ready, bit 2 write protected (also set with no disk).
            if (eject > 0) return 0x47;
            // The drive is not ready whenever the head is stopped: motor off, transfer reset held,
            // or past the last block.
            return moving() ? 0x40 : 0x42;
        case 0x4033:
            // Battery good.
            return 0x80;
        }
        return super.MemoryReadLow(addr);
    }

    /** Counts the timer in CPU cycles and moves the head one byte every BYTE_TIME. */
    public final void Clock(int cycles) {
        if ((timer_ctrl & 2) != 0) {
            timer_clock += cycles;
            // Whole cycles are counted and the rest is carried: 30 units with none carried give n
            // = 2 and leave 6.
            int n = timer_clock / 12;
            timer_clock -= n * 12;
            // The IRQ comes on the clock after the counter reaches 0; the counter then reloads,
            // and without repeat the timer stops.
            while (n > 0 && (timer_ctrl & 2) != 0) {
                // For example, counter 3, reload 10, n 6, with repeat: 3 cycles reach 0, the 4th
                // raises the IRQ and reloads, and the last 2 leave the counter at 8.
                if (counter >= n) {
                    counter -= n;
                    break;
                }
                n -= counter + 1;
                counter = reload;
                timer_irq = true;
                status |= 1;
                if ((timer_ctrl & 1) == 0) timer_ctrl &= ~2;
            }
            irq();
        }
        if (eject > 0) {
            // eject may go below 0; moving() treats anything at or below 0 as a disk in the drive.
            eject -= cycles;
            return;
        }
        if (!moving()) return;
        disk_clock += cycles;
        // moving() is checked again because transfer() can set the end-of-head bit, which stops
        // the drive inside this loop.
        while (disk_clock >= BYTE_TIME && moving()) {
            disk_clock -= BYTE_TIME;
            transfer();
        }
    }

    /** The side in the drive, 1 for the first disk's side A. */
    public final byte GetDiskSide() {
        return (byte) (side + 1);
    }

    /** Takes the disk out, and puts the given side in once the drive has shown it empty. */
    public final void SetDiskSide(byte i) {
        // i is 1-based, as GetDiskSide returns it.
        side = i - 1;
        eject = EJECT_TIME;
        rewind();
    }

    private final boolean moving() {
        return eject <= 0 && (ctrl & 3) == 1 && (status & 0x40) == 0;
    }

    private final void rewind() {
        pos = 0;
        state = ST_GAP;
        count = LEAD_IN;
        sync = false;
        disk_clock = 0;
        // Clearing the end-of-head bit is what lets moving() start the drive again.
        status &= ~0x40;
    }

    private final void irq() {
        // Timer and disk share one mapper IRQ line, so it stays set until both sources are
        // acknowledged.
        if (timer_irq || disk_irq) nes.set_mapper_irq();
        else nes.clear_mapper_irq();
    }

    /** One byte time: the adapter reads the byte under the head, or writes $4024 there. */
    private final void transfer() {
        byte[] d = nes.DISK[side];
        if ((ctrl & 4) != 0) {
            int b = headByte(d);
            // At the end of the disk only bit 6 is set; there is no byte flag and no IRQ.
            if (b < 0) {
                status |= 0x40;
                return;
            }
            // Until the start mark passes, with bit 6 set, nothing is transferred.
            if (!sync) {
                // Only the start mark itself matches, since headByte has just returned $80 and
                // moved to ST_DATA without consuming a data byte. The mark is not delivered; the
                // first data byte comes on the next byte time.
                sync = (ctrl & 0x40) != 0 && state == ST_DATA && pos == block_start;
                return;
            }
            read_data = b;
        } else if ((ctrl & 0x10) != 0) {
            // The adapter writes the CRC, which the image does not keep; the block ends.
            if (sync) {
                sync = false;
                endBlock(d);
            }
        } else if (!sync) {
            // Zero bytes are the gap; the first byte with a bit set is the start mark.
            if ((ctrl & 0x40) != 0 && write_data != 0) {
                sync = true;
                // The mark is not stored; the block's first byte goes at pos.
                block_start = pos;
            }
        } else if (pos < d.length) {
            d[pos++] = (byte) write_data;
        }
        // In write mode every byte time asks for data, gap bytes included. In read mode only
        // synced bytes get here, including the CRC bytes.
        status |= 2;
        if ((ctrl & 0x80) != 0) {
            disk_irq = true;
            irq();
        }
    }

    /**
     * The byte under the head, or -1 at the end of the disk. The image holds only the blocks, so
     * the gaps, the start mark ($80, the gap's last bit) and the CRC after each block are made
     * here as the disk holds them.
     */
    private final int headByte(byte[] d) {
        switch (state) {
        case ST_GAP:
            if (count > 0) {
                count--;
                return 0;
            }
            // Block lengths: disk info 56, file amount 2, file header 16, file data 1 + the size
            // named in the file header. Anything else is unwritten disk.
            int t = pos < d.length ? d[pos] : 0;
            int len = t == 1 ? 56 : t == 2 ? 2 : t == 3 ? 16
                    : t == 4 ? 1 + ((d[header + 13] & 0xff) | (d[header + 14] & 0xff) << 8) : 0;
            // A block cut off by the image end is clamped, and its CRC follows the bytes that
            // exist.
            len = Math.min(len, d.length - pos);
            if (len == 0) {
                state = ST_BLANK;
                // The rest of the side reads as zeros, and after that headByte returns -1.
                count = d.length - pos;
                return 0;
            }
            state = ST_DATA;
            count = len;
            block_start = pos;
            // The start mark is part of the CRC.
            crc = crc16(0, 0x80);
            return 0x80;
        case ST_DATA: {
            int b = d[pos++] & 0xff;
            crc = crc16(crc, b);
            if (--count == 0) {
                state = ST_CRC;
                count = 2;
            }
            return b;
        }
        case ST_CRC:
            // Low byte first.
            if (--count == 1) return crc & 0xff;
            // The block ends before the high byte is returned, so the next call starts the gap.
            endBlock(d);
            return crc >> 8;
        default:
            if (count > 0) {
                count--;
                return 0;
            }
            return -1;
        }
    }

    private final void endBlock(byte[] d) {
        state = ST_GAP;
        count = GAP;
        // The header is noted as its block ends, before the following file data block needs its
        // size.
        if (d[block_start] == 3) header = block_start;
    }

    /** CRC-16/KERMIT, over the start mark and the block. */
    private static int crc16(int c, int b) {
        c ^= b;
        // Reflected form, low bit first, with polynomial $8408.
        for (int i = 0; i < 8; i++) c = (c & 1) != 0 ? (c >> 1) ^ 0x8408 : c >> 1;
        return c;
    }

    public final void StateSave(DataOutputStream o) throws IOException {
        // These are 21 ints, and StateLoad must read them in this order, so a new field goes into
        // both places together.
        int[] v = {io, reload, counter, timer_ctrl, timer_clock, timer_irq ? 1 : 0, disk_irq ? 1 : 0,
                status, ctrl, write_data, read_data, side, eject, pos, state, count, crc, block_start,
                header, sync ? 1 : 0, disk_clock};
        for (int i = 0; i < v.length; i++) o.writeInt(v[i]);
    }

    /** Reads the 21 ints in StateSave's order. */
    public final void StateLoad(DataInputStream i) throws IOException {
        io = i.readInt();
        reload = i.readInt();
        counter = i.readInt();
        timer_ctrl = i.readInt();
        timer_clock = i.readInt();
        timer_irq = i.readInt() != 0;
        disk_irq = i.readInt() != 0;
        status = i.readInt();
        ctrl = i.readInt();
        write_data = i.readInt();
        read_data = i.readInt();
        side = i.readInt();
        eject = i.readInt();
        pos = i.readInt();
        state = i.readInt();
        count = i.readInt();
        crc = i.readInt();
        block_start = i.readInt();
        header = i.readInt();
        sync = i.readInt() != 0;
        disk_clock = i.readInt();
        // Sets or clears the IRQ line from the loaded flags.
        irq();
    }
}
