import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * FFE F8xxx copier images. The registers sit at $42FE-$4517: mirroring, a CPU cycle IRQ counter,
 * four 8K PRG banks and eight 1K CHR banks.
 */
public final class Mapper017 extends Mapper {

    private int irq_enabled;
    private int irq_counter;
    private int irq_clock;

    public Mapper017(NESCore parent) {
        super(parent);
        parent.exclk_mapper = true;
    }

    /** The copier starts with the last four 8K banks in place, e.g. 4, 5, 6, 7 of 8. */
    public final void Reset() {
        set_CPU_banks(num_8k_ROM_banks - 4, num_8k_ROM_banks - 3, num_8k_ROM_banks - 2, num_8k_ROM_banks - 1);
        if (num_1k_VROM_banks != 0) {
            set_PPU_banks(0, 1, 2, 3, 4, 5, 6, 7);
        }

        irq_enabled = 0;
        irq_counter = 0;
        irq_clock = 0;
    }

    public final void StateLoad(DataInputStream i) throws IOException {
        irq_enabled = i.readInt();
        irq_counter = i.readInt();
        irq_clock = i.readInt();
    }

    public final void StateSave(DataOutputStream o) throws IOException {
        o.writeInt(irq_enabled);
        o.writeInt(irq_counter);
        o.writeInt(irq_clock);
    }

    public final void MemoryWriteLow(int addr, int data) {
        switch (addr) {
        case 0x42fe:
            // Bit 4 picks the one-screen page.
            if ((data & 0x10) != 0) {
                // Page 1 with bit 4 set, page 0 without.
                set_mirroring(1, 1, 1, 1);
            } else {
                set_mirroring(0, 0, 0, 0);
            }
            break;

        case 0x42ff:
            // Bit 4: 0 vertical, 1 horizontal.
            if ((data & 0x10) != 0) {
                set_mirroring(NESCore.MIRROR_HORIZ);
            } else {
                set_mirroring(NESCore.MIRROR_VERT);
            }
            break;

        case 0x4501:
            // Stops the count and acknowledges the IRQ; the counter keeps its value.
            irq_enabled = 0;
            nes.clear_mapper_irq();
            break;

        case 0x4502:
            // The low byte alone neither starts the count nor acknowledges the IRQ.
            irq_counter = (irq_counter & 0xff00) | data;
            break;

        case 0x4503:
            // Writing the high byte starts the count.
            irq_counter = (irq_counter & 0x00ff) | (data << 8);
            irq_enabled = 1;
            nes.clear_mapper_irq();
            break;

        case 0x4504: case 0x4505: case 0x4506: case 0x4507:
            // The low three address bits are the CPU slot, 4-7 for $8000-$E000.
            set_CPU_bank(addr & 7, data);
            break;

        case 0x4510: case 0x4511: case 0x4512: case 0x4513:
        case 0x4514: case 0x4515: case 0x4516: case 0x4517:
            if (num_1k_VROM_banks != 0) {
                // With CHR ROM each slot takes a 1k ROM bank, otherwise a 1k page of CHR RAM.
                set_PPU_bank(addr & 7, data);
            } else {
                set_VRAM_bank(addr & 7, data);
            }
            break;
        }
    }

    /**
     * The counter rises by one every CPU cycle (12 units). Passing $FFFF raises the IRQ and stops
     * the count until $4503 is written again.
     */
    public final void Clock(int cycles) {
        if (irq_enabled != 0) {
            irq_clock += cycles;
            // Whole CPU cycles are counted; the remainder below 12 units carries over.
            int n = irq_clock / 12;
            irq_clock -= n * 12;
            // Counter $FFF0 with n = 20 reaches $10004. The overshoot is dropped and the counter
            // restarts at 0.
            irq_counter += n;
            if (irq_counter > 0xffff) {
                irq_counter = 0;
                irq_enabled = 0;
                nes.set_mapper_irq();
            }
        }
    }
}
