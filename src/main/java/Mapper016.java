import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Bandai FCG boards. The FCG-1/2 decode their registers at $6000-$7FFF and load the IRQ counter
 * directly; the LZ93D50 decodes the same registers at $8000-$FFFF and loads a latch that $800A
 * copies into the counter. Both ranges are served, since either chip is found under mapper 16.
 */
public final class Mapper016 extends Mapper {

    private int irq_enabled;
    private int irq_counter;
    private int irq_latch;
    /**
     * Holds clock units short of a whole CPU cycle.
     */
    private int irq_clock;

    public Mapper016(NESCore parent) {
        super(parent);
        parent.exclk_mapper = true;
    }

    public final void Reset() {
        set_CPU_banks(0, 1, num_8k_ROM_banks - 2, num_8k_ROM_banks - 1);
        // Banks are mapped only when CHR ROM is present.
        if (num_1k_VROM_banks != 0) {
            set_PPU_banks(0, 1, 2, 3, 4, 5, 6, 7);
        }

        irq_enabled = 0;
        irq_counter = 0;
        irq_latch = 0;
        irq_clock = 0;
    }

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

    /** FCG-1/2 registers. */
    public final void MemoryWriteSaveRAM(int addr, int data) {
        write(addr, data, false);
    }

    /** LZ93D50 registers. */
    public final void MemoryWrite(int addr, int data) {
        write(addr, data, true);
    }

    // Only the low four address bits are decoded, so $6010 acts as $6000 and $FFF8 as $8008.
    private void write(int addr, int data, boolean latched) {
        switch (addr & 0x0f) {
        case 0: case 1: case 2: case 3:
        case 4: case 5: case 6: case 7:
            set_PPU_bank(addr & 7, data);
            break;

        case 8:
            // One 16K bank at $8000; $C000 keeps the last one.
            set_CPU_bank4(2 * (data & 0x0f) + 0);
            set_CPU_bank5(2 * (data & 0x0f) + 1);
            break;

        case 9:
            switch (data & 3) {
            case 0: set_mirroring(NESCore.MIRROR_VERT); break;
            case 1: set_mirroring(NESCore.MIRROR_HORIZ); break;
            // One screen on page 0 or page 1.
            case 2: set_mirroring(0, 0, 0, 0); break;
            case 3: set_mirroring(1, 1, 1, 1); break;
            }
            break;

        case 0x0a:
            // Bit 0 starts or pauses the count; every write acknowledges the IRQ.
            irq_enabled = data & 1;
            if (latched) {
                // Only the LZ93D50 copies its latch here. The FCG counter was loaded directly by
                // $xx0B/$xx0C.
                irq_counter = irq_latch;
            }
            nes.clear_mapper_irq();
            break;

        case 0x0b:
            if (latched) {
                irq_latch = (irq_latch & 0xff00) | data;
            } else {
                irq_counter = (irq_counter & 0xff00) | data;
            }
            break;

        case 0x0c:
            if (latched) {
                irq_latch = (irq_latch & 0x00ff) | (data << 8);
            } else {
                irq_counter = (irq_counter & 0x00ff) | (data << 8);
            }
            break;
        }
    }

    /**
     * The counter drops by one every CPU cycle (12 units) and raises the IRQ when it reaches 0. It
     * is not reloaded: it wraps to $FFFF and keeps counting.
     */
    public final void Clock(int cycles) {
        if (irq_enabled != 0) {
            irq_clock += cycles;
            // Whole CPU cycles are counted and the rest below 12 stays for the next call: 30 units
            // give 2 cycles and keep 6.
            int n = irq_clock / 12;
            irq_clock -= n * 12;
            // This fires when the step reaches or passes 0: counter 5 with n = 7 raises it and
            // leaves $FFFE. A counter already at 0 does not fire again.
            if (irq_counter != 0 && n >= irq_counter) {
                nes.set_mapper_irq();
            }
            // Wraps within 16 bits instead of going negative.
            irq_counter = (irq_counter - n) & 0xffff;
        }
    }
}
