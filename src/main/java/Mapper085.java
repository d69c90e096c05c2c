import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Konami VRC7: three 8K PRG banks, eight 1K CHR banks (ROM or banked RAM) and the VRC IRQ. The
 * second register of each 4K range is at $x010 (VRC7a) or $x008 (VRC7b). The FM sound registers
 * ($9010, $9030) are not emulated.
 */
public final class Mapper085 extends Mapper {

    private int irq_enabled;
    private int irq_counter;
    private int irq_latch;
    private int irq_clock;

    public Mapper085(NESCore parent) {
        super(parent);
        // Set only by the mappers in these files that count CPU cycles in Clock.
        parent.exclk_mapper = true;
    }

    public final void Reset() {
        set_CPU_banks(0, 1, num_8k_ROM_banks - 2, num_8k_ROM_banks - 1);
        set_PPU_banks(0, 1, 2, 3, 4, 5, 6, 7);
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

    /**
     * $8018 has both bits set and also decodes as $8010.
     */
    public final void MemoryWrite(int addr, int data) {
        // A4 or A3 picks the second register, so $8008 and $8010 both become $8010.
        int a = (addr & 0xf000) | ((addr & 0x18) != 0 ? 0x10 : 0);
        switch (a) {
            case 0x8000:
                // Six bits: up to 64 8K banks. $E000-$FFFF stays on the last bank.
                set_CPU_bank4(data & 0x3f);
                break;

            case 0x8010:
                set_CPU_bank5(data & 0x3f);
                break;

            case 0x9000:
                set_CPU_bank6(data & 0x3f);
                break;

            // $A000, $A010, $B000 ... $D010 are the CHR banks of PPU $0000, $0400 ... $1C00.
            case 0xa000: case 0xa010: case 0xb000: case 0xb010:
            case 0xc000: case 0xc010: case 0xd000: case 0xd010:
                // Two slots per 4K range plus the second-register bit: $C010 gives (12-10)*2+1 =
                // 5, PPU $1400.
                set_PPU_bank(((a >> 12) - 0xa) * 2 + (a >> 4 & 1), data);
                break;

            case 0xe000:
                // 0 vertical, 1 horizontal, 2 and 3 one screen.
                switch (data & 3) {
                    case 0: set_mirroring(NESCore.MIRROR_VERT); break;
                    case 1: set_mirroring(NESCore.MIRROR_HORIZ); break;
                    case 2: set_mirroring(0, 0, 0, 0); break;
                    default: set_mirroring(1, 1, 1, 1); break;
                }
                break;

            case 0xe010:
                // Takes effect only at the next reload or overflow.
                irq_latch = data;
                break;

            case 0xf000:
                // Bit 0 is kept for the acknowledge, bit 1 counts, bit 2 picks cycle mode. The
                // prescaler restarts, and the counter reloads when bit 1 is set.
                irq_enabled = data & 7;
                irq_clock = 0;
                if ((irq_enabled & 2) != 0) {
                    irq_counter = irq_latch;
                }
                nes.clear_mapper_irq();
                break;

            case 0xf010:
                // Acknowledge: bit 0 becomes the new bit 1.
                irq_enabled = (irq_enabled & 5) | ((irq_enabled & 1) << 1);
                nes.clear_mapper_irq();
                break;
        }
    }

    /**
     * The counter counts up once per scanline (1364 units, 113 2/3 CPU cycles) or, in cycle mode,
     * once per CPU cycle (12 units). Past 0xff it reloads from the latch and raises the IRQ.
     */
    public final void Clock(int cycles) {
        // Counting needs bit 1. Bit 2 only picks the step.
        if ((irq_enabled & 2) != 0) {
            irq_clock += cycles;
            // 1364 is 113 2/3 cycles times 12.
            int step = (irq_enabled & 4) != 0 ? 12 : 1364;
            // Several steps can fall in one call, and each overflow reloads and raises the IRQ.
            while (irq_clock >= step) {
                irq_clock -= step;
                // With latch $FE the counter runs $FE, $FF and overflows on the next step, so an
                // IRQ comes every 2 steps.
                if (++irq_counter > 0xff) {
                    irq_counter = irq_latch;
                    nes.set_mapper_irq();
                }
            }
        }
    }
}
