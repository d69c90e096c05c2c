import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * MMC5 (ExROM): four PRG modes with RAM banking, four CHR modes with separate sprite and background
 * bank sets, 1k of ExRAM, a fill-mode nametable, a scanline IRQ and a multiplier. The sound
 * channels are not emulated.
 */
public final class Mapper005 extends Mapper {

    // $5100-$5107: PRG mode, CHR mode, RAM protect 1 and 2, ExRAM mode, nametable mapping, fill
    // tile, fill colour
    private int[] regs = new int[8];
    // $5113-$5117: RAM bank at $6000, then the banks at $8000, $A000, $C000 and $E000
    private int[] prg = new int[5];
    // $5120-$5127 (set A, sprites) and $5128-$512B (set B, background), each with the $5130 bits
    // above bit 7
    private int[] chr = new int[12];
    private int chr_hi;
    // The set last written (0 A, 1 B), and the layout now in the PPU slots: 0 A, 1 B, or 2 plus
    // the 4k bank of an extended attribute tile, -1 when unknown
    private int chr_last, chr_cur;
    private int irq_line, irq_enable, irq_count;
    // Bit 7 is the IRQ pending flag and bit 6 the in-frame flag, as $5204 reads them.
    private int irq_status;
    private int mul_a, mul_b;
    // RAM bank in each CPU slot, -1 for ROM
    private int[] ram_slot = new int[8];
    /**
     * The eight 8k RAM banks of the 64k SRAM, two extra bytes each like the ROM banks. Every
     * write also goes to nes.SRAM, which is what the battery file and save states keep.
     */
    private byte[][] wram = new byte[8][0x2002];

    public Mapper005(NESCore parent) {
        super(parent);
        parent.exgfx_mapper = true;
    }

    public final void Reset() {
        for (int i = 0; i < 8; i++) {
            // Bank i is the 8k of nes.SRAM at i * 8k, e.g. bank 3 at $6000.
            System.arraycopy(nes.SRAM, i << 13, wram[i], 0, 0x2000);
            regs[i] = 0;
        }
        // PRG mode 3 with every bank at the last ROM page, as at power-on
        regs[0] = 3;
        prg[0] = 0;
        for (int i = 1; i < 5; i++) prg[i] = 0xff;
        for (int i = 0; i < 12; i++) chr[i] = 0;
        chr_hi = chr_last = 0;
        irq_line = irq_enable = irq_count = irq_status = 0;
        mul_a = mul_b = 0xff;
        set_prg();
        set_chr(0);
    }

    public final void StateLoad(DataInputStream dis) throws IOException {
        // Must read in the order StateSave writes.
        for (int i = 0; i < 8; i++) regs[i] = dis.readInt();
        for (int i = 0; i < 5; i++) prg[i] = dis.readInt();
        for (int i = 0; i < 12; i++) chr[i] = dis.readInt();
        chr_hi = dis.readInt();
        chr_last = dis.readInt();
        irq_line = dis.readInt();
        irq_enable = dis.readInt();
        irq_count = dis.readInt();
        irq_status = dis.readInt();
        mul_a = dis.readInt();
        mul_b = dis.readInt();
        // The RAM banks come back from the SRAM just loaded.
        for (int i = 0; i < 8; i++) System.arraycopy(nes.SRAM, i << 13, wram[i], 0, 0x2000);
        // set_prg rebuilds cpu_map and ram_slot, and set_chr rebuilds chr_cur. None of these are
        // saved.
        set_prg();
        set_chr(chr_last);
    }

    public final void StateSave(DataOutputStream dos) throws IOException {
        for (int i = 0; i < 8; i++) dos.writeInt(regs[i]);
        for (int i = 0; i < 5; i++) dos.writeInt(prg[i]);
        for (int i = 0; i < 12; i++) dos.writeInt(chr[i]);
        dos.writeInt(chr_hi);
        dos.writeInt(chr_last);
        dos.writeInt(irq_line);
        dos.writeInt(irq_enable);
        dos.writeInt(irq_count);
        dos.writeInt(irq_status);
        dos.writeInt(mul_a);
        dos.writeInt(mul_b);
    }

    public final int MemoryReadLow(int addr) {
        switch (addr) {
            case 0x5204: {
                // Reading acknowledges the IRQ.
                int r = irq_status;
                // The in-frame flag is kept and only the pending bit is cleared.
                irq_status &= 0x40;
                nes.clear_mapper_irq();
                return r;
            }
            case 0x5205:
                // This is the low byte of the 16-bit product. The power-on $FF * $FF = $FE01 reads
                // $01 here and $FE at $5206.
                return (mul_a * mul_b) & 0xff;
            case 0x5206:
                return (mul_a * mul_b) >> 8;
        }
        // ExRAM reads back only in the CPU RAM modes 2 and 3.
        if (addr >= 0x5c00 && regs[4] >= 2) return nes.VRAM[10][addr & 0x3ff] & 0xff;
        // Other reads give the high byte of the address, e.g. $51 for $5110.
        return addr >> 8;
    }

    public final void MemoryWriteLow(int addr, int data) {
        if (addr >= 0x5c00) {
            // Mode 3 is read-only. In modes 0 and 1 a write outside rendering stores 0.
            if (regs[4] == 3) return;
            // Bit 6 clear means the PPU is outside a rendered frame.
            if (regs[4] < 2 && (irq_status & 0x40) == 0) data = 0;
            nes.VRAM[10][addr & 0x3ff] = (byte) data;
            return;
        }
        if (addr >= 0x5100 && addr <= 0x5107) {
            // The value is stored before the switch, so $5104 is masked afterwards to the two bits
            // that the ExRAM checks compare.
            regs[addr & 7] = data;
            switch (addr) {
                case 0x5100:
                    set_prg();
                    break;
                case 0x5101:
                    set_chr(chr_last);
                    break;
                case 0x5104:
                    regs[4] = data & 3;
                    break;
                case 0x5105:
                    // Two bits per nametable: 0 and 1 the console's two pages (VRAM 8 and 9), 2
                    // ExRAM (VRAM 10), 3 the fill-mode table (VRAM 11).
                    set_mirroring(data & 3, (data >> 2) & 3, (data >> 4) & 3, (data >> 6) & 3);
                    break;
                case 0x5106:
                case 0x5107: {
                    byte[] fill = nes.VRAM[11];
                    java.util.Arrays.fill(fill, 0, 0x3c0, (byte) regs[6]);
                    // The colour goes into all four 2-bit fields of each attribute byte: 2 * $55 =
                    // $AA.
                    java.util.Arrays.fill(fill, 0x3c0, 0x400, (byte) ((regs[7] & 3) * 0x55));
                    break;
                }
            }
        } else if (addr >= 0x5113 && addr <= 0x5117) {
            prg[addr - 0x5113] = data;
            set_prg();
        } else if (addr >= 0x5120 && addr <= 0x512b) {
            // The $5130 bits are taken at write time, and a later $5130 write leaves stored values
            // as they are. chr_hi 1 with $20 stores $120.
            chr[addr - 0x5120] = data | (chr_hi << 8);
            chr_last = addr >= 0x5128 ? 1 : 0;
            set_chr(chr_last);
        } else {
            switch (addr) {
                case 0x5130:
                    chr_hi = data & 3;
                    break;
                case 0x5203:
                    irq_line = data;
                    break;
                case 0x5204:
                    // The line is raised while a pending IRQ is enabled.
                    irq_enable = data & 0x80;
                    if ((irq_enable & irq_status) != 0) nes.set_mapper_irq();
                    else nes.clear_mapper_irq();
                    break;
                case 0x5205:
                    mul_a = data;
                    break;
                case 0x5206:
                    mul_b = data;
                    break;
            }
        }
    }

    /**
     * NESCore has already stored the write into the first 8k of nes.SRAM; that byte is put back
     * and the write goes to the bank at $6000 when both protect registers allow it.
     */
    public final void MemoryWriteSaveRAM(int addr, int data) {
        int off = addr & 0x1fff;
        // The byte NESCore stored is put back before write_ram runs, so a permitted write to RAM
        // bank 0 is not undone.
        nes.SRAM[off] = wram[0][off];
        write_ram(prg[0] & 7, off, data);
    }

    /** Writes to $8000-$DFFF land in RAM where a RAM bank is mapped. */
    public final void MemoryWrite(int addr, int data) {
        // The address gives the CPU slot: $8000 is 4, $E000 is 7. set_prg never maps RAM in slot
        // 7, so writes there are dropped.
        int b = ram_slot[addr >> 13];
        if (b >= 0) write_ram(b, addr & 0x1fff, data);
    }

    private final void write_ram(int bank, int off, int data) {
        // RAM is writable only with the $5102 low bits at 2 and the $5103 low bits at 1.
        if ((regs[2] & 3) == 2 && (regs[3] & 3) == 1) {
            wram[bank][off] = (byte) data;
            // SRAM holds bank n at n * 8k, e.g. bank 2 offset $100 lands at $4100.
            nes.SRAM[(bank << 13) | off] = (byte) data;
        }
    }

    /**
     * Counts the rendered lines of a frame from 0; the IRQ flag is set on the line equal to $5203
     * (never for 0). A line without rendering, or the end of the visible lines, ends the frame.
     */
    public final void HSync(int scanline) {
        // PPU_R1 bits 3-4 enable background and sprites. With both off, the line counts as outside
        // the frame.
        if (scanline < 240 && (nes.PPU_R1 & 0x18) != 0) {
            if ((irq_status & 0x40) == 0) {
                irq_status |= 0x40;
                irq_count = 0;
            } else {
                irq_count++;
            }
            // With $5203 = 2 the flag is set on the third rendered line, where the count is 2. A
            // value of 0 never matches.
            if (irq_count == irq_line && irq_line != 0) {
                irq_status |= 0x80;
                if (irq_enable != 0) nes.set_mapper_irq();
            }
        } else {
            // The pending bit is kept and the in-frame flag cleared, so the next rendered line
            // starts the count at 0 again.
            irq_status &= 0x80;
        }
    }

    /** Outside rendering the CPU sees the set last written. */
    public final void VSync() {
        // Rendering may have left set B or an ExRAM tile bank in place.
        if (chr_cur != chr_last) set_chr(chr_last);
    }

    /**
     * mode 0 comes before the sprites of a line, mode 1 before each background tile with its
     * nametable offset. With 8x16 sprites, sprites use set A and the background set B; with 8x8
     * sprites both use the set last written. In ExRAM mode 1 each background tile takes its 4k CHR
     * bank (bits 0-5) and palette (bits 6-7) from the ExRAM byte at its nametable offset.
     */
    public final int PPU_Latch_RenderScreen(int mode, int ntbladdr) {
        // PPU_R0 bit 5 selects 8x16 sprites; then mode 0 picks set A and mode 1 set B.
        int set = (nes.PPU_R0 & 0x20) != 0 ? mode : chr_last;
        if (mode == 1 && regs[4] == 1) {
            int ex = nes.VRAM[10][ntbladdr] & 0xff;
            // This is a 4k bank number with the $5130 bits as bits 6-7. ex = $05 with chr_hi 1
            // gives $45, which is 1k banks $114-$117 in both pattern halves.
            int b = (chr_hi << 6) | (ex & 0x3f);
            // chr_cur holds 2 + bank so it never matches set A (0) or set B (1), and neighbouring
            // tiles with the same bank skip the remap.
            if (chr_cur != 2 + b) {
                chr_cur = 2 + b;
                b <<= 2;
                set_PPU_banks(b, b + 1, b + 2, b + 3, b, b + 1, b + 2, b + 3);
            }
            // The low bits keep the value non-zero for palette 0; NESCore sets them anyway.
            return ((ex >> 4) & 0x0c) | 3;
        }
        if (chr_cur != set) set_chr(set);
        return 0;
    }

    /**
     * Maps set A (0) or set B (1) in the current CHR mode, whose bank size is 8k, 4k, 2k or 1k. A
     * bank takes the last register of its group, e.g. $5127 in 8k mode, $5123/$5127 in 4k mode.
     * Set B covers 4k and repeats in both halves, except in 8k mode.
     */
    private final void set_chr(int set) {
        // n is the number of 1k slots per bank: 8, 4, 2 or 1 for CHR modes 0-3.
        int n = 8 >> (regs[1] & 3);
        for (int i = 0; i < 8; i++) {
            // Set B folds slots 4-7 onto 0-3 so it repeats in both halves. In 8k mode it keeps all
            // eight slots, and r & 3 then always picks $512B.
            int x = (set == 0 || n == 8) ? i : (i & 3);
            // r is the last register of the group holding slot x. In 4k mode, slot 5 of set A
            // gives r = 7 and 1k bank chr[7] * 4 + 1.
            int r = x | (n - 1);
            int v = set == 0 ? chr[r] : chr[8 + (r & 3)];
            set_PPU_bank(i, v * n + (x & (n - 1)));
        }
        chr_cur = set;
    }

    private final void set_prg() {
        // Slot 3 ($6000) is always RAM, with the bank from $5113.
        nes.cpu_map[3] = wram[prg[0] & 7];
        switch (regs[0] & 3) {
            case 0: {
                // 32k at $8000 comes from $5117 with bits 0-1 ignored and is always ROM: $87 gives
                // 8k banks 4-7.
                int b = prg[4] & 0x7c;
                for (int i = 0; i < 4; i++) {
                    set_CPU_bank(4 + i, b + i);
                    ram_slot[4 + i] = -1;
                }
                break;
            }
            case 1:
                set_prg16(4, prg[2]);
                set_prg16(6, prg[4] | 0x80);
                break;
            case 2:
                set_prg16(4, prg[2]);
                set_prg8(6, prg[3]);
                set_prg8(7, prg[4] | 0x80);
                break;
            default:
                set_prg8(4, prg[1]);
                set_prg8(5, prg[2]);
                set_prg8(6, prg[3]);
                set_prg8(7, prg[4] | 0x80);
                break;
        }
    }

    private final void set_prg16(int slot, int v) {
        // Bit 7 survives in both halves, so a 16k bank is wholly ROM or wholly RAM: $85 gives $84
        // and $85.
        set_prg8(slot, v & 0xfe);
        set_prg8(slot + 1, v | 1);
    }

    /** Bit 7 picks ROM (set) or RAM (clear); $E000 is always ROM. */
    private final void set_prg8(int slot, int v) {
        if ((v & 0x80) != 0) {
            set_CPU_bank(slot, v & 0x7f);
            ram_slot[slot] = -1;
        } else {
            // The slot points at the wram array itself, so writes through write_ram appear in CPU
            // reads.
            nes.cpu_map[slot] = wram[v & 7];
            ram_slot[slot] = v & 7;
        }
    }
}
