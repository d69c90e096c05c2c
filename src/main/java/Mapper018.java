import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Jaleco SS88006: 4-bit data bus, so every bank number is written as two nibbles. */
public final class Mapper018 extends Mapper {

    // regs[0..2] are the PRG banks at $8000, $A000 and $C000, regs[3..10] the eight 1K CHR banks.
    private int[] regs;
    private int irq_enabled;
    private int irq_counter;
    private int irq_latch;
    private int irq_clock;

    public Mapper018(NESCore parent) {
        super(parent);
        regs = new int[11];
        parent.exclk_mapper = true;
    }

    /** $E000 stays on the last bank. The registers start as the banks mapped here. */
    public final void Reset() {
        set_CPU_banks(0, 1, num_8k_ROM_banks - 2, num_8k_ROM_banks - 1);
        if (num_1k_VROM_banks != 0) {
            set_PPU_banks(0, 1, 2, 3, 4, 5, 6, 7);
        }
        regs[0] = 0;
        regs[1] = 1;
        regs[2] = num_8k_ROM_banks - 2;
        for (int i = 0; i < 8; i++) {
            regs[3 + i] = i;
        }
        irq_enabled = 0;
        irq_counter = 0;
        irq_latch = 0;
        irq_clock = 0;
    }

    /** Same order as StateSave: 11 regs, then enabled, counter, latch and clock. */
    public final void StateLoad(DataInputStream i) throws IOException {
        for (int j = 0; j < 11; j++)
            regs[j] = i.readInt();
        irq_enabled = i.readInt();
        irq_counter = i.readInt();
        irq_latch = i.readInt();
        irq_clock = i.readInt();
    }

    public final void StateSave(DataOutputStream o) throws IOException {
        for (int j = 0; j < 11; j++)
            o.writeInt(regs[j]);
        o.writeInt(irq_enabled);
        o.writeInt(irq_counter);
        o.writeInt(irq_latch);
        o.writeInt(irq_clock);
    }

    public final void MemoryWrite(int addr, int data) {
        // The chip sees only four data bits.
        data &= 0x0f;
        // Only A12-A14 and A0-A1 are decoded. Each pair of addresses is one register: the even one
        // takes the low nibble, the odd one the high nibble. $A000-$DFFF hold the CHR banks, two
        // pairs per 4K range.
        int a = addr & 0xf003;
        if (a >= 0xa000 && a < 0xe000) {
            // Register index: $A000/$A001 is 3, $A002/$A003 is 4, $B000 is 5, up to $D002/$D003 at
            // 10, which is 1k slot 7.
            int r = 3 + ((a - 0xa000) >> 11) + ((a >> 1) & 1);
            // The other nibble stays, so a bank needs both writes, in either order.
            regs[r] = (a & 1) == 0 ? (regs[r] & 0xf0) | data : (regs[r] & 0x0f) | (data << 4);
            set_PPU_bank(r - 3, regs[r]);
            return;
        }
        switch (a) {
            case 0x8000: case 0x8001: case 0x8002: case 0x8003:
            case 0x9000: case 0x9001:
            {
                // $8000/$8001 is bank 0, $8002/$8003 bank 1, and $9000/$9001 bank 2 at $C000.
                int r = ((a >> 12) & 1) * 2 + ((a >> 1) & 1);
                // The high write holds only two bits, for at most 64 banks.
                regs[r] = (a & 1) == 0 ? (regs[r] & 0x30) | data : (regs[r] & 0x0f) | ((data & 3) << 4);
                set_CPU_bank(4 + r, regs[r]);
                break;
            }

            // The 16-bit reload value, low nibble first.
            case 0xe000: case 0xe001: case 0xe002: case 0xe003:
            {
                int shift = (a & 3) * 4;
                // $E000 sets bits 0-3 and $E003 bits 12-15: writing 1, 2, 3, 4 gives $4321.
                irq_latch = (irq_latch & ~(0x0f << shift)) | (data << shift);
                break;
            }

            case 0xf000:
                // Reloads the counter from the latch and acknowledges the IRQ. The counter never
                // reloads itself.
                irq_counter = irq_latch;
                nes.clear_mapper_irq();
                break;

            case 0xf001:
                // Bit 0 runs the counter, bits 1-3 pick how many low bits of it count.
                irq_enabled = data;
                nes.clear_mapper_irq();
                break;

            case 0xf002:
                // 0 horizontal, 1 vertical, 2 and 3 one screen.
                switch (data & 3) {
                    case 0: set_mirroring(NESCore.MIRROR_HORIZ); break;
                    case 1: set_mirroring(NESCore.MIRROR_VERT); break;
                    case 2: set_mirroring(0, 0, 0, 0); break;
                    default: set_mirroring(1, 1, 1, 1); break;
                }
                break;
        }
    }

    /**
     * The counter counts down once per CPU cycle, 12 clock units. Only its low 16, 12, 8 or 4
     * bits count, the bits above stay as they are, and the IRQ comes when the counting bits wrap
     * from 0: with $F001 = 9 (4 bits) and the counter at $1232 that is on the third cycle.
     */
    public final void Clock(int cycles) {
        if ((irq_enabled & 1) != 0) {
            irq_clock += cycles;
            int n = irq_clock / 12;
            irq_clock -= n * 12;
            // Bit 3 wins over bit 2, and bit 2 over bit 1. With none set, all 16 bits count.
            int mask = (irq_enabled & 8) != 0 ? 0x000f
                    : (irq_enabled & 4) != 0 ? 0x00ff
                    : (irq_enabled & 2) != 0 ? 0x0fff : 0xffff;
            int low = irq_counter & mask;
            // n > low means the counting bits pass below 0 within this step.
            if (n > low) {
                nes.set_mapper_irq();
            }
            // Bits above the mask stay: $1232 with mask $F and n = 3 becomes $123F.
            irq_counter = (irq_counter & ~mask) | ((low - n) & mask);
        }
    }
}
