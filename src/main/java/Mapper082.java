import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Taito X1-017: registers at $7EF0-$7EFF above 5K of PRG RAM at $6000. Two 2K and four 1K CHR
 * banks that can trade halves of the pattern space, three 8K PRG banks and a CPU cycle IRQ
 * counter with a 16x prescaler.
 */
public final class Mapper082 extends Mapper {

    // $7EF0-$7EF5 as written, then the $7EF6 mode.
    private int[] regs;
    private int irq_latch;
    // $7EFE: bit 0 counts, bit 1 lets the IRQ out, bit 2 stops counting.
    private int irq_control;
    private int irq_counter;
    private int irq_clock;

    public Mapper082(NESCore parent) {
        super(parent);
        regs = new int[7];
        // Set only by the mappers in these files that count CPU cycles in Clock.
        parent.exclk_mapper = true;
    }

    public final void Reset() {
        set_CPU_banks(0, 1, num_8k_ROM_banks - 2, num_8k_ROM_banks - 1);
        regs[0] = 0;
        // These values map pages 0-7 in order: the 2K banks give pages 0-1 and 2-3, and the 1K
        // banks give 4-7.
        regs[1] = 2;
        for (int i = 2; i < 6; i++) regs[i] = i + 2;
        regs[6] = 0;
        set_chr();
        irq_latch = irq_control = irq_counter = irq_clock = 0;
    }

    public final void StateLoad(DataInputStream i) throws IOException {
        for (int j = 0; j < 7; j++) regs[j] = i.readInt();
        irq_latch = i.readInt();
        irq_control = i.readInt();
        irq_counter = i.readInt();
        irq_clock = i.readInt();
    }

    public final void StateSave(DataOutputStream o) throws IOException {
        for (int j = 0; j < 7; j++) o.writeInt(regs[j]);
        o.writeInt(irq_latch);
        o.writeInt(irq_control);
        o.writeInt(irq_counter);
        o.writeInt(irq_clock);
    }

    private final void set_chr() {
        // With no CHR ROM banks this returns at once, but mode writes still set the mirroring.
        if (num_1k_VROM_banks == 0) return;
        // Bit 1 of the mode moves the 2K banks to $1000 and the 1K banks to $0000.
        int b2 = (regs[6] & 2) << 1, b1 = b2 ^ 4;
        // The 2K registers hold a 1K page number whose bit 0 is ignored: 5 maps pages 4 and 5.
        set_PPU_bank(b2, regs[0] & 0xfe);
        set_PPU_bank(b2 + 1, regs[0] | 1);
        set_PPU_bank(b2 + 2, regs[1] & 0xfe);
        set_PPU_bank(b2 + 3, regs[1] | 1);
        for (int i = 0; i < 4; i++) set_PPU_bank(b1 + i, regs[2 + i]);
    }

    public final void MemoryWriteSaveRAM(int addr, int data) {
        switch (addr) {
        case 0x7ef0: case 0x7ef1: case 0x7ef2:
        case 0x7ef3: case 0x7ef4: case 0x7ef5:
            // $7EF0-$7EF5 land in regs 0-5.
            regs[addr & 7] = data;
            set_chr();
            break;
        case 0x7ef6:
            // Bit 0 picks vertical (1) or horizontal (0) mirroring.
            regs[6] = data;
            set_chr();
            set_mirroring((data & 1) != 0 ? NESCore.MIRROR_VERT : NESCore.MIRROR_HORIZ);
            break;
        // Mapper 82 takes the PRG bank from bits 2-5.
        case 0x7efa:
            // $14 selects bank 5.
            set_CPU_bank4(data >> 2);
            break;
        case 0x7efb:
            set_CPU_bank5(data >> 2);
            break;
        case 0x7efc:
            set_CPU_bank6(data >> 2);
            break;
        case 0x7efd:
            irq_latch = data;
            break;
        case 0x7efe:
            irq_control = data;
            if ((data & 1) == 0) {
                // A write with bit 0 clear reloads: latch 3 gives (3+2)*16 = 80, latch 0 gives 17.
                // The prescaler restarts too.
                irq_counter = irq_latch != 0 ? (irq_latch + 2) << 4 : 17;
                irq_clock = 0;
            }
            // Bit 1 may have changed, so the line follows the new control at once.
            update_irq();
            break;
        case 0x7eff:
            // Here latch 3 gives 64 and latch 0 gives 1. The line drops whatever the control says.
            irq_counter = irq_latch != 0 ? (irq_latch + 1) << 4 : 1;
            irq_clock = 0;
            nes.clear_mapper_irq();
            break;
        }
    }

    /** The IRQ line is held while the counter sits at 0 and bit 1 of the control is set. */
    private final void update_irq() {
        if (irq_counter == 0 && (irq_control & 2) != 0) nes.set_mapper_irq();
        else nes.clear_mapper_irq();
    }

    /** The counter goes down once per CPU cycle (12 clock units) and stops at 0. */
    public final void Clock(int cycles) {
        // Counts only with bit 0 set and bit 2 clear. At 0 it stays put until reloaded.
        if ((irq_control & 5) == 1 && irq_counter > 0) {
            irq_clock += cycles;
            irq_counter -= irq_clock / 12;
            irq_clock %= 12;
            // One call can take it below 0, so it is clamped.
            if (irq_counter <= 0) {
                irq_counter = 0;
                update_irq();
            }
        }
    }
}
