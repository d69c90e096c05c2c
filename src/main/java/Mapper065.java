import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Irem H3001: 8K PRG banks, 1K CHR banks and a 16-bit CPU cycle IRQ counter. */
public final class Mapper065 extends Mapper {

    /**
     * The bank last written to $8000, which prg_mode places at $8000 or $C000.
     */
    private int prg0;
    // Bit 7 of the last $9000 write: $8000 writes then switch $C000 instead.
    private int prg_mode;
    private int irq_enabled;
    private int irq_counter;
    private int irq_latch;
    private int irq_clock;

    public Mapper065(NESCore parent) {
        super(parent);
        parent.exclk_mapper = true;
    }

    /** Games rely on $8000 and $A000 starting at banks 0 and 1. */
    public final void Reset() {
        set_CPU_banks(0, 1, num_8k_ROM_banks - 2, num_8k_ROM_banks - 1);
        if (num_1k_VROM_banks != 0) {
            set_PPU_banks(0, 1, 2, 3, 4, 5, 6, 7);
        }
        prg0 = 0;
        prg_mode = 0;
        irq_enabled = 0;
        irq_counter = 0;
        irq_latch = 0;
        irq_clock = 0;
    }

    /** Same order as StateSave: prg0, mode, enabled, counter, latch and clock. */
    public final void StateLoad(DataInputStream i) throws IOException {
        prg0 = i.readInt();
        prg_mode = i.readInt();
        irq_enabled = i.readInt();
        irq_counter = i.readInt();
        irq_latch = i.readInt();
        irq_clock = i.readInt();
    }

    public final void StateSave(DataOutputStream o) throws IOException {
        o.writeInt(prg0);
        o.writeInt(prg_mode);
        o.writeInt(irq_enabled);
        o.writeInt(irq_counter);
        o.writeInt(irq_latch);
        o.writeInt(irq_clock);
    }

    /** The bank not chosen by prg0 holds the second-last bank, as on the VRC4. */
    private void setPrg() {
        if (prg_mode != 0) {
            set_CPU_bank4(num_8k_ROM_banks - 2);
            set_CPU_bank6(prg0);
        } else {
            set_CPU_bank4(prg0);
            set_CPU_bank6(num_8k_ROM_banks - 2);
        }
    }

    public final void MemoryWrite(int addr, int data) {
        // Only A12-A15 and A0-A2 are decoded, so $9008 acts as $9000.
        switch (addr & 0xf007) {
            case 0x8000:
                prg0 = data;
                setPrg();
                break;

            case 0x9000:
                // Only bit 7 is kept, and any nonzero value means swap.
                prg_mode = data & 0x80;
                setPrg();
                break;

            case 0x9001:
                // Bits 7-6: 00 vertical, 10 horizontal, 01 and 11 one screen.
                switch (data >> 6) {
                    case 0: set_mirroring(NESCore.MIRROR_VERT); break;
                    case 2: set_mirroring(NESCore.MIRROR_HORIZ); break;
                    // 01 and 11 both map the first nametable to all four slots.
                    default: set_mirroring(0, 0, 0, 0); break;
                }
                break;

            // Writes to $9003 and $9004 acknowledge the IRQ; $9004 also loads the counter.
            case 0x9003:
                // Bit 7 enables; clearing it freezes the counter where it is.
                irq_enabled = data & 0x80;
                nes.clear_mapper_irq();
                break;

            case 0x9004:
                irq_counter = irq_latch;
                nes.clear_mapper_irq();
                break;

            case 0x9005:
                // The latch is 16 bits, with the high byte at $9005 and the low byte at $9006. A
                // later $9004 write loads it into the counter.
                irq_latch = (irq_latch & 0x00ff) | (data << 8);
                break;

            case 0x9006:
                irq_latch = (irq_latch & 0xff00) | data;
                break;

            case 0xa000:
                set_CPU_bank5(data);
                break;

            case 0xb000: case 0xb001: case 0xb002: case 0xb003:
            case 0xb004: case 0xb005: case 0xb006: case 0xb007:
                set_PPU_bank(addr & 7, data);
                break;
        }
    }

    /**
     * The counter counts down once per CPU cycle (12 units) and raises the IRQ when it reaches 0,
     * where it stays until reloaded: from 64 that is after 64 cycles, once.
     */
    public final void Clock(int cycles) {
        // At 0 the counter stops and irq_clock is not advanced, so any leftover carries into the
        // next load.
        if (irq_enabled != 0 && irq_counter != 0) {
            irq_clock += cycles;
            int n = irq_clock / 12;
            irq_clock -= n * 12;
            // A large step can pass 0, so the counter is clamped and never stays negative.
            irq_counter -= n;
            if (irq_counter <= 0) {
                irq_counter = 0;
                nes.set_mapper_irq();
            }
        }
    }
}
