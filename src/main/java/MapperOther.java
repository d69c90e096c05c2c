import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The small discrete-logic boards, one switch on mapper_no per call. Banks are given in the
 * board's own units (8K, 16K or 32K PRG; 1K to 8K CHR) and wrap in NESCore.set_cpu_bank and
 * set_ppu_bank.
 */
public final class MapperOther extends Mapper {

    // 72/92: the last value written, so a bank loads only when its bit goes from 0 to 1.
    // 96: the outer CHR bank in 4K units (0 or 4).
    private int latch;
    // 96: the inner CHR bank, PPU A9-A8 of the last nametable fetch.
    private int inner;
    // 40: whether the counter runs, and the CPU cycles counted (in NESCore's 1/12 cycle units).
    private int irq_enabled;
    private int irq_counter;
    // The header's four-screen bit: Holy Diver's H/V mirroring on 78, and the one-screen variant
    // of 70 (later numbered 152).
    private final boolean alt;

    public MapperOther(NESCore parent) {
        super(parent);
        // Read once here, so the variant is fixed for the life of the mapper.
        alt = parent.mirroring == NESCore.MIRROR_FOUR_SCREEN;
        if (mapper_no == 40) {
            parent.exclk_mapper = true;
        }
        if (mapper_no == 96) {
            parent.exgfx_mapper = true;
        }
    }

    /**
     * Starts with the first 16K at $8000 and the last 16K at $C000, which is also the whole of a
     * 32K or 16K image, and the first 8K of CHR.
     */
    public final void Reset() {
        latch = 0;
        inner = 0;
        irq_enabled = 0;
        irq_counter = 0;
        // The common start; boards below change only what they own.
        set_CPU_banks(0, 1, num_8k_ROM_banks - 2, num_8k_ROM_banks - 1);
        chr(0, 8, 0);

        switch (mapper_no) {
        case 7:
            prg32(0);
            set_mirroring(0, 0, 0, 0);
            break;
        case 34:
        case 86:
            prg32(0);
            break;
        case 40:
            // $6000 is ROM bank 6; $8000, $A000 and $E000 are fixed to banks 4, 5 and 7.
            set_CPU_banks(4, 5, 0, 7);
            // Slot 3 is $6000.
            set_CPU_bank(3, 6);
            break;
        case 77:
            // 2K of CHR ROM at $0000, CHR RAM above it, and four nametables of RAM.
            prg32(0);
            for (int i = 2; i < 8; i++) {
                // Slots 2-7 ($0800-$1FFF) map VRAM banks 2-7, leaving the 2K of ROM at slots 0 and
                // 1.
                set_VRAM_bank(i, i);
            }
            // Four distinct pages, one per nametable.
            set_mirroring(0, 1, 2, 3);
            break;
        case 96:
            prg32(0);
            chr96();
            break;
        case 188:
            // $C000 holds the last bank of the internal ROM, the first 128K of a larger image.
            prg16(6, (nes.num_16k_ROM_banks > 8 ? 8 : nes.num_16k_ROM_banks) - 1);
            break;
        }
    }

    public final void StateLoad(DataInputStream dis) throws IOException {
        // The read order must match StateSave.
        latch = dis.readInt();
        inner = dis.readInt();
        irq_enabled = dis.readInt();
        irq_counter = dis.readInt();
    }

    public final void StateSave(DataOutputStream dos) throws IOException {
        dos.writeInt(latch);
        dos.writeInt(inner);
        dos.writeInt(irq_enabled);
        dos.writeInt(irq_counter);
    }

    public final void MemoryWrite(int addr, int data) {
        switch (mapper_no) {
        case 2:
            // The bank is unmasked and wraps in set_cpu_bank.
            prg16(4, data);
            break;

        case 3:
            chr(0, 8, data);
            break;

        case 7:
            // Bits 0-2 pick 32K; bit 4 picks the one nametable page.
            prg32(data & 7);
            oneScreen(data >> 4);
            break;

        case 34:
            // BNROM's register; NINA-001 boards (more than 8K of CHR ROM) have none here.
            if (num_1k_VROM_banks <= 8) {
                prg32(data);
            }
            break;

        case 40:
            switch (addr & 0xe000) {
            case 0x8000:
                // Stops and clears the counter, which drops the IRQ.
                irq_enabled = 0;
                irq_counter = 0;
                nes.clear_mapper_irq();
                break;
            case 0xa000:
                irq_enabled = 1;
                break;
            case 0xe000:
                // Three bits: an 8K bank at $C000.
                set_CPU_bank6(data & 7);
                break;
            }
            break;

        case 70:
            // [PPPP CCCC]; on the one-screen variant bit 7 picks the nametable page instead.
            if (alt) {
                // Only three PRG bits, since bit 7 is the page here.
                prg16(4, (data >> 4) & 7);
                oneScreen(data >> 7);
            } else {
                prg16(4, data >> 4);
            }
            chr(0, 8, data & 0x0f);
            break;

        case 72:
        case 92:
        {
            // Bit 7 loads the 16K bank (at $8000 on 72, at $C000 on 92) and bit 6 the 8K CHR
            // bank from bits 0-3, each on a 0-to-1 change only.
            int rise = data & ~latch;
            latch = data;
            if ((rise & 0x80) != 0) {
                prg16(mapper_no == 72 ? 4 : 6, data & 0x0f);
            }
            if ((rise & 0x40) != 0) {
                chr(0, 8, data & 0x0f);
            }
            break;
        }

        case 77:
            // [CCCC PPPP]: 2K of CHR ROM at $0000 and 32K of PRG.
            prg32(data & 0x0f);
            // CHR in 2K units: data $30 maps 1K banks 6 and 7 into slots 0 and 1.
            chr(0, 2, data >> 4);
            break;

        case 78:
            // [CCCC MPPP]: Holy Diver's M picks horizontal (0) or vertical (1) mirroring, Cosmo
            // Carrier's the one nametable page.
            prg16(4, data & 7);
            chr(0, 8, data >> 4);
            if (alt) {
                set_mirroring((data & 8) != 0 ? NESCore.MIRROR_VERT : NESCore.MIRROR_HORIZ);
            } else {
                // oneScreen keeps bit 3 alone.
                oneScreen(data >> 3);
            }
            break;

        case 89:
            // [CPPP MCCC]: bit 7 is CHR bit 3, M the one nametable page.
            prg16(4, (data >> 4) & 7);
            // Data $8B gives CHR 3 | 8 = 11, PRG 0 and page 1.
            chr(0, 8, (data & 7) | ((data >> 4) & 8));
            oneScreen(data >> 3);
            break;

        case 93:
            // [.PPP ...E]; E, the CHR RAM enable, is not kept: the RAM stays on.
            prg16(4, (data >> 4) & 7);
            break;

        case 94:
            // [...P PP..]
            prg16(4, (data >> 2) & 7);
            break;

        case 96:
            // [.... .CPP]: 32K of PRG and the outer 16K of CHR RAM.
            prg32(data & 3);
            // Bit 2 kept in place, so latch is 0 or 4 and chr96 reads it as a 4K unit.
            latch = data & 4;
            chr96();
            break;

        case 180:
            // The first 16K stays at $8000; this picks the bank at $C000.
            prg16(6, data & 7);
            break;

        case 185:
            // CHR reads back only while the latch holds a value the game counts as right: low
            // nibble non-zero and not $13. Otherwise every pattern slot reads the dummy bank.
            if ((data & 0x0f) != 0 && data != 0x13) {
                chr(0, 8, 0);
            } else if (num_1k_VROM_banks != 0) {
                for (int i = 0; i < 8; i++) {
                    set_PPU_dummy_bank(i);
                }
            }
            break;

        case 188:
        {
            // [..MR BBBB]: R=1 picks internal bank B, R=0 external bank B, which follows the
            // 128K internal ROM in the image. Without one, the last internal bank answers. M
            // picks vertical (0) or horizontal (1) mirroring.
            int internal = nes.num_16k_ROM_banks > 8 ? 8 : nes.num_16k_ROM_banks;
            if ((data & 0x10) != 0) {
                // The modulo keeps B inside a smaller image: with 4 banks, B = 6 gives bank 2.
                prg16(4, (data & 0x0f) % internal);
            } else if (nes.num_16k_ROM_banks > 8) {
                // External B = 2 in a 256K image is 16K bank 10.
                prg16(4, internal + (data & 0x0f));
            } else {
                prg16(4, internal - 1);
            }
            set_mirroring((data & 0x20) != 0 ? NESCore.MIRROR_HORIZ : NESCore.MIRROR_VERT);
            break;
        }
        }
    }

    public final void MemoryWriteSaveRAM(int addr, int data) {
        switch (mapper_no) {
        case 34:
            // NINA-001: $7FFD picks 32K of PRG, $7FFE and $7FFF 4K of CHR at $0000 and $1000.
            if (num_1k_VROM_banks != 0) {
                if (addr == 0x7ffd) {
                    // Only with CHR ROM, so BNROM images with CHR RAM ignore these addresses.
                    prg32(data);
                } else if (addr == 0x7ffe) {
                    chr(0, 4, data & 0x0f);
                } else if (addr == 0x7fff) {
                    chr(4, 4, data & 0x0f);
                }
            }
            break;

        case 80:
            // $7EF0/$7EF1 pick 2K (bit 0 ignored) at $0000/$0800, $7EF2-$7EF5 1K at $1000-$1C00.
            // From $7EF6 the registers come in pairs: mirroring, RAM enable (the RAM is always
            // on here), then 8K at $8000, $A000 and $C000.
            switch (addr) {
            case 0x7ef0:
            case 0x7ef1:
                // addr & 1 picks slot 0 or 2. Data $0B is 2K bank 5, which is 1K banks 10 and 11.
                chr((addr & 1) * 2, 2, data >> 1);
                break;
            case 0x7ef2:
            case 0x7ef3:
            case 0x7ef4:
            case 0x7ef5:
                // $7EF2 maps slot 4 ($1000) and $7EF5 slot 7.
                chr(addr - 0x7eee, 1, data);
                break;
            case 0x7ef6:
            case 0x7ef7:
                set_mirroring((data & 1) != 0 ? NESCore.MIRROR_VERT : NESCore.MIRROR_HORIZ);
                break;
            case 0x7efa:
            case 0x7efb:
                set_CPU_bank4(data);
                break;
            case 0x7efc:
            case 0x7efd:
                set_CPU_bank5(data);
                break;
            case 0x7efe:
            case 0x7eff:
                set_CPU_bank6(data);
                break;
            }
            break;

        case 86:
            // $6000-$6FFF [.CPP ..CC]: 32K of PRG; C is 8K of CHR with bit 6 as its bit 2.
            // $7000-$7FFF drives the speech chip.
            if (addr < 0x7000) {
                prg32((data >> 4) & 3);
                // Data $52 gives PRG 1 and CHR 2 | 4 = 6.
                chr(0, 8, (data & 3) | ((data >> 4) & 4));
            }
            break;

        case 87:
            // The two CHR bits are swapped: bit 0 is the high one.
            chr(0, 8, ((data & 1) << 1) | ((data >> 1) & 1));
            break;

        case 101:
            chr(0, 8, data);
            break;

        case 122:
        case 184:
            // [.HHH .LLL]: 4K at $0000 and $1000; the top bit of H is always set.
            chr(0, 4, data & 7);
            // Data $21 maps 4K bank 1 at $0000 and 2 | 4 = 6 at $1000.
            chr(4, 4, ((data >> 4) & 7) | 4);
            break;
        }
    }

    /**
     * 40: a 13-bit counter of CPU cycles runs while enabled and its top bit is the IRQ line, so
     * the IRQ rises 4096 cycles after enabling and drops by itself 4096 cycles later.
     */
    public final void Clock(int cycles) {
        if (irq_enabled != 0) {
            // 8192 cycles are 98304 units. The count wraps there and the IRQ is high from 49152
            // units up.
            irq_counter = (irq_counter + cycles) % (8192 * 12);
            if (irq_counter >= 4096 * 12) {
                nes.set_mapper_irq();
            } else {
                nes.clear_mapper_irq();
            }
        }
    }

    /**
     * 96: the board latches PPU A9-A8 of each nametable fetch as the inner CHR bank, so the
     * pattern fetch of a background tile uses the bank its nametable row picks (rows 0-7 give 0,
     * rows 8-15 give 1, ...). Sprite fetches latch 0. The attribute colour is left as it is.
     */
    public final int PPU_Latch_RenderScreen(int mode, int ntbladdr) {
        // A fetch at $2345 gives inner bank 3 (rows 24-31).
        int bank = mode == 0 ? 0 : (ntbladdr >> 8) & 3;
        // Banks are remapped only when the inner bank changes.
        if (bank != inner) {
            inner = bank;
            chr96();
        }
        return 0;
    }

    /**
     * 96: 4K banks outer+inner at $0000 and outer+3 at $1000. The board has 32K of CHR RAM but
     * NESCore has 8K, so the banks wrap into its two 4K halves.
     */
    private void chr96() {
        for (int i = 0; i < 4; i++) {
            // Latch 4 and inner 2 put 1K banks 24-27 at $0000 and 28-31 at $1000 before the wrap.
            set_VRAM_bank(i, (latch + inner) * 4 + i);
            set_VRAM_bank(4 + i, (latch + 3) * 4 + i);
        }
    }

    /** Maps a 16K bank at slot 4 ($8000) or 6 ($C000). */
    private void prg16(int slot, int bank) {
        set_CPU_bank(slot, bank * 2);
        set_CPU_bank(slot + 1, bank * 2 + 1);
    }

    /** Maps a 32K bank at $8000. */
    private void prg32(int bank) {
        set_CPU_banks(bank * 4, bank * 4 + 1, bank * 4 + 2, bank * 4 + 3);
    }

    /** Maps CHR bank of n 1K pages into PPU slots from slot; CHR RAM boards keep their RAM. */
    private void chr(int slot, int n, int bank) {
        if (num_1k_VROM_banks != 0) {
            for (int i = 0; i < n; i++) {
                // chr(4, 4, 6) maps 1K banks 24-27 into slots 4-7.
                set_PPU_bank(slot + i, bank * n + i);
            }
        }
    }

    /** Maps all four nametables to internal page (bit 0 of page). */
    private void oneScreen(int page) {
        page &= 1;
        set_mirroring(page, page, page, page);
    }
}
