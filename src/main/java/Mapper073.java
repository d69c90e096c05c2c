import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Konami VRC3: one 16K PRG bank at $8000, CHR RAM, and a 16-bit CPU cycle IRQ counter. */
public final class Mapper073 extends Mapper {

    private int irq_enabled;
    private int irq_counter;
    private int irq_latch;
    private int irq_clock;

    public Mapper073(NESCore parent) {
        super(parent);
        parent.exclk_mapper = true;
    }

    /** $C000-$FFFF stays on the last 16K. */
    public final void Reset() {
        set_CPU_banks(0, 1, num_8k_ROM_banks - 2, num_8k_ROM_banks - 1);
        irq_enabled = 0;
        irq_counter = 0;
        irq_latch = 0;
        irq_clock = 0;
    }

    /** Same order as StateSave: enabled, counter, latch and clock. */
    public final void StateLoad(DataInputStream i) throws IOException {
        irq_enabled = i.readInt();
        irq_counter = i.readInt();
        irq_latch = i.readInt();
        irq_clock = i.readInt();
    }

    public final void StateSave(DataOutputStream o) throws IOException {
        o.writeInt(irq_enabled);
        o.writeInt(irq_counter);
        o.writeInt(irq_latch);
        o.writeInt(irq_clock);
    }

    public final void MemoryWrite(int addr, int data) {
        switch (addr & 0xf000) {
            // $8000, $9000, $A000 and $B000 each set one nibble of the latch, lowest first.
            case 0x8000:
            case 0x9000:
            case 0xa000:
            case 0xb000:
            {
                // $8000 gives shift 0, $9000 4, $A000 8 and $B000 12.
                int shift = ((addr >> 12) - 8) * 4;
                irq_latch = (irq_latch & ~(0x0f << shift)) | ((data & 0x0f) << shift);
                break;
            }

            case 0xc000:
                // Bit 0 is kept for the acknowledge, bit 1 counts, bit 2 counts with the low 8
                // bits only. Setting bit 1 reloads the counter.
                irq_enabled = data & 7;
                if ((irq_enabled & 2) != 0) {
                    // The whole 16-bit latch is loaded, in 8-bit mode too.
                    irq_counter = irq_latch;
                }
                nes.clear_mapper_irq();
                break;

            // With bit 0 clear this stops the counter. With bit 0 set, counting resumes.
            case 0xd000:
                // Acknowledge: bit 0 becomes the new bit 1.
                irq_enabled = (irq_enabled & 5) | ((irq_enabled & 1) << 1);
                nes.clear_mapper_irq();
                break;

            case 0xf000:
                // Three bits: up to eight 16K banks.
                set_CPU_bank4((data & 7) * 2);
                set_CPU_bank5((data & 7) * 2 + 1);
                break;
        }
    }

    /**
     * The counter counts up once per CPU cycle (12 units). When it passes $FFFF it reloads from
     * the latch and raises the IRQ. In 8-bit mode only the low byte counts and reloads, at $FF,
     * and the high byte is left alone: latch $00F0 then gives an IRQ every 16 cycles.
     */
    public final void Clock(int cycles) {
        // Only bit 1 starts counting. Bit 2 only picks the width.
        if ((irq_enabled & 2) != 0) {
            irq_clock += cycles;
            int n = irq_clock / 12;
            irq_clock -= n * 12;
            // In 8-bit mode the high byte is left alone.
            int mask = (irq_enabled & 4) != 0 ? 0xff : 0xffff;
            int count = irq_counter & mask;
            // mask - count is the number of steps left before the wrap. In 8-bit mode with latch
            // $F0, count $F0 and n 20, 16 steps wrap and reload $F0, and 4 more give $F4.
            while (n > mask - count) {
                n -= mask + 1 - count;
                count = irq_latch & mask;
                nes.set_mapper_irq();
            }
            // After the loop count + n never exceeds mask.
            irq_counter = (irq_counter & ~mask) | (count + n);
        }
    }
}
