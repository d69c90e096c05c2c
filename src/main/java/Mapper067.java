import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Sunsoft-3: a 16K PRG bank, four 2K CHR banks and a 16-bit CPU cycle IRQ counter. The registers
 * sit at $8800-$F800 in steps of $1000; writes with A11 clear acknowledge the IRQ.
 */
public final class Mapper067 extends Mapper {

    private int irq_enabled;
    private int irq_counter;
    // 0 when the next $C800 write is the high byte, 1 for the low byte.
    private int irq_toggle;
    private int irq_clock;

    public Mapper067(NESCore parent) {
        super(parent);
        // Set only by the mappers in these files that count CPU cycles in Clock.
        parent.exclk_mapper = true;
    }

    public final void Reset() {
        // The first 16K starts on bank 0 and $C000-$FFFF stays on the last 16K; only $F800 moves
        // $8000-$BFFF.
        set_CPU_banks(0, 1, num_8k_ROM_banks - 2, num_8k_ROM_banks - 1);
        if (num_1k_VROM_banks != 0) {
            set_PPU_banks(0, 1, 2, 3, 4, 5, 6, 7);
        }

        irq_enabled = 0;
        irq_counter = 0;
        irq_toggle = 0;
        irq_clock = 0;
    }

    public final void StateLoad(DataInputStream i) throws IOException {
        irq_enabled = i.readInt();
        irq_counter = i.readInt();
        irq_toggle = i.readInt();
        irq_clock = i.readInt();
    }

    public final void StateSave(DataOutputStream o) throws IOException {
        o.writeInt(irq_enabled);
        o.writeInt(irq_counter);
        o.writeInt(irq_toggle);
        o.writeInt(irq_clock);
    }

    public final void MemoryWrite(int addr, int data) {
        // Any write with A11 clear, such as $8000 or $C000, only acknowledges and sets no
        // register.
        if ((addr & 0x0800) == 0) {
            nes.clear_mapper_irq();
            return;
        }
        switch (addr & 0xf000) {
        case 0x8000: case 0x9000: case 0xa000: case 0xb000:
            // $8800, $9800, $A800 and $B800 fill PPU slots 0-1, 2-3, 4-5 and 6-7.
            set_PPU_bank((addr >> 11) & 6, 2 * data + 0);
            // 2K bank n is 1K banks 2n and 2n+1: $A800 = 3 puts pages 6 and 7 in slots 4 and 5.
            set_PPU_bank(((addr >> 11) & 6) + 1, 2 * data + 1);
            break;

        case 0xc000:
            // The count itself is written, high byte first.
            if (irq_toggle == 0) {
                // Data must stay within 0-255 or it spills past bit 15.
                irq_counter = (irq_counter & 0x00ff) | (data << 8);
            } else {
                irq_counter = (irq_counter & 0xff00) | data;
            }
            irq_toggle ^= 1;
            break;

        case 0xd000:
            // Only bit 4 enables. Any write here also makes the next $C800 write the high byte
            // again.
            irq_enabled = (data >> 4) & 1;
            irq_toggle = 0;
            break;

        case 0xe000:
            switch (data & 3) {
            case 0: set_mirroring(NESCore.MIRROR_VERT); break;
            case 1: set_mirroring(NESCore.MIRROR_HORIZ); break;
            case 2: set_mirroring(0, 0, 0, 0); break;
            case 3: set_mirroring(1, 1, 1, 1); break;
            }
            break;

        case 0xf000:
            // 16K bank n is 8K banks 2n and 2n+1.
            set_CPU_bank4(2 * data + 0);
            set_CPU_bank5(2 * data + 1);
            break;
        }
    }

    /**
     * The counter drops by one every CPU cycle (12 units). Wrapping from $0000 to $FFFF raises the
     * IRQ and pauses the count, so a count of 1000 fires on cycle 1001.
     */
    public final void Clock(int cycles) {
        if (irq_enabled != 0) {
            irq_clock += cycles;
            int n = irq_clock / 12;
            irq_clock -= n * 12;
            // With counter 1000 and n 1001 the count wraps. Cycles past the wrap are dropped, the
            // counter waits at $FFFF and counting stops until $D800 enables it again.
            if (n > irq_counter) {
                irq_counter = 0xffff;
                irq_enabled = 0;
                nes.set_mapper_irq();
            } else {
                irq_counter -= n;
            }
        }
    }
}
