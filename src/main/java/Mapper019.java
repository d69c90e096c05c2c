import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Namco 129/163. Each register spans $800 bytes. Eight 1K CHR banks and four nametable banks may
 * each hold CHR ROM or, for values $E0-$FF, a page of internal VRAM. The wave sound channels
 * ($4800 and $F800) are not emulated.
 */
public final class Mapper019 extends Mapper {

    /**
     * The raw values are kept so a $E800 write can recompute each slot.
     */
    private int[] chr;
    // Bits 6 and 7 of the last $E800 write: when set, values $E0-$FF in the CHR banks of
    // $0000-$0FFF and $1000-$1FFF stay CHR ROM.
    private int chr_rom_only;
    private int irq_enabled;
    private int irq_counter;
    private int irq_clock;

    public Mapper019(NESCore parent) {
        super(parent);
        chr = new int[8];
        parent.exclk_mapper = true;
    }

    public final void Reset() {
        set_CPU_banks(0, 1, num_8k_ROM_banks - 2, num_8k_ROM_banks - 1);
        // These match the banks mapped below.
        for (int i = 0; i < 8; i++) {
            chr[i] = i;
        }
        if (num_1k_VROM_banks != 0) {
            set_PPU_banks(0, 1, 2, 3, 4, 5, 6, 7);
        }

        chr_rom_only = 0;
        irq_enabled = 0;
        irq_counter = 0;
        irq_clock = 0;
    }

    public final void StateLoad(DataInputStream i) throws IOException {
        for (int j = 0; j < 8; j++)
            chr[j] = i.readInt();
        chr_rom_only = i.readInt();
        irq_enabled = i.readInt();
        irq_counter = i.readInt();
        irq_clock = i.readInt();
    }

    public final void StateSave(DataOutputStream o) throws IOException {
        for (int j = 0; j < 8; j++)
            o.writeInt(chr[j]);
        o.writeInt(chr_rom_only);
        o.writeInt(irq_enabled);
        o.writeInt(irq_counter);
        o.writeInt(irq_clock);
    }

    /** $5000 and $5800 read back the running counter, with the enable flag in bit 7 of $5800. */
    public final int MemoryReadLow(int addr) {
        switch (addr & 0xf800) {
        case 0x5000:
            return irq_counter & 0xff;
        case 0x5800:
            // A counter of $1234 with the enable set reads back $92.
            return (irq_counter >> 8) | (irq_enabled << 7);
        default:
            // Other reads give the high byte of the address.
            return addr >> 8;
        }
    }

    /** Writes to the counter acknowledge the IRQ. */
    public final void MemoryWriteLow(int addr, int data) {
        switch (addr & 0xf800) {
        case 0x5000:
            // Bit 15 is dropped to keep the counter at 15 bits.
            irq_counter = (irq_counter & 0x7f00) | data;
            nes.clear_mapper_irq();
            break;
        case 0x5800:
            irq_counter = (irq_counter & 0x00ff) | ((data & 0x7f) << 8);
            // Bit 7 of the write is the enable.
            irq_enabled = data >> 7;
            nes.clear_mapper_irq();
            break;
        }
    }

    public final void MemoryWrite(int addr, int data) {
        switch (addr & 0xf800) {
        case 0x8000: case 0x8800: case 0x9000: case 0x9800:
        case 0xa000: case 0xa800: case 0xb000: case 0xb800:
            // Address bits 11-13 select the slot: $8000 is 0, $B800 is 7.
            chr[(addr >> 11) & 7] = data;
            set_chr((addr >> 11) & 7);
            break;

        case 0xc000: case 0xc800: case 0xd000: case 0xd800:
            // Nametable banks: $E0-$FF pick internal VRAM page A (even) or B (odd).
            if (data >= 0xe0) {
                // Slots 8-11 are the nametables, from $C000 to $D800.
                set_VRAM_bank(8 + ((addr >> 11) & 3), data & 1);
            } else {
                set_PPU_bank(8 + ((addr >> 11) & 3), data);
            }
            break;

        case 0xe000:
            // Six bits give up to 64 8k banks.
            set_CPU_bank4(data & 0x3f);
            break;

        case 0xe800:
            set_CPU_bank5(data & 0x3f);
            chr_rom_only = data & 0xc0;
            // All eight slots are redone, since chr_rom_only may change which ones hold VRAM.
            for (int i = 0; i < 8; i++) {
                set_chr(i);
            }
            break;

        case 0xf000:
            set_CPU_bank6(data & 0x3f);
            break;
        }
    }

    // NESCore has no way to put a nametable page under the pattern slots, so a CHR bank of
    // $E0-$FF gets VRAM page 0 or 1, which the program can fill through $2007 in the same way.
    private void set_chr(int i) {
        // Bit 6 covers slots 0-3 and bit 7 slots 4-7.
        if (chr[i] >= 0xe0 && (chr_rom_only & (i < 4 ? 0x40 : 0x80)) == 0) {
            set_VRAM_bank(i, chr[i] & 1);
        } else {
            set_PPU_bank(i, chr[i]);
        }
    }

    /**
     * The 15-bit counter rises by one every CPU cycle (12 units) while enabled. At $7FFF it raises
     * the IRQ and stops.
     */
    public final void Clock(int cycles) {
        // At $7FFF the count stops and no clock units are gathered until the counter is rewritten.
        if (irq_enabled != 0 && irq_counter < 0x7fff) {
            irq_clock += cycles;
            int n = irq_clock / 12;
            irq_clock -= n * 12;
            irq_counter += n;
            // The overshoot is dropped: $7FFE with n = 3 stops at $7FFF.
            if (irq_counter >= 0x7fff) {
                irq_counter = 0x7fff;
                nes.set_mapper_irq();
            }
        }
    }
}
