import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Sunsoft FME-7: a command written to $8000-$9FFF picks what the next $A000-$BFFF write sets
 * (eight 1K CHR banks, four 8K PRG banks with ROM or RAM at $6000, mirroring and a 16-bit CPU
 * cycle IRQ counter). The 5B sound registers at $C000-$FFFF are not emulated.
 */
public final class Mapper069 extends Mapper {

    private int command;
    // Last command 8 parameter: bit 6 maps PRG RAM at $6000, otherwise bits 0-5 pick a ROM bank.
    private int prg6;
    // Bit 7 lets the counter run, bit 0 lets it raise the IRQ.
    private int irq_enabled;
    private int irq_counter;
    private int irq_clock;

    public Mapper069(NESCore parent) {
        super(parent);
        // Set only by the mappers in these files that count CPU cycles in Clock.
        parent.exclk_mapper = true;
    }

    public final void Reset() {
        set_CPU_banks(0, 1, num_8k_ROM_banks - 2, num_8k_ROM_banks - 1);
        if (num_1k_VROM_banks != 0) {
            set_PPU_banks(0, 1, 2, 3, 4, 5, 6, 7);
        }
        command = 0;
        // NESCore's reset leaves PRG RAM at $6000.
        prg6 = 0x40;
        irq_enabled = 0;
        irq_counter = 0;
        irq_clock = 0;
    }

    public final void StateLoad(DataInputStream i) throws IOException {
        command = i.readInt();
        prg6 = i.readInt();
        irq_enabled = i.readInt();
        irq_counter = i.readInt();
        irq_clock = i.readInt();
        // NESCore saves only the banks at $8000-$FFFF, so the $6000 page is mapped again here.
        set_bank6();
    }

    public final void StateSave(DataOutputStream o) throws IOException {
        o.writeInt(command);
        o.writeInt(prg6);
        o.writeInt(irq_enabled);
        o.writeInt(irq_counter);
        o.writeInt(irq_clock);
    }

    private final void set_bank6() {
        if ((prg6 & 0x40) != 0) {
            // With bit 6 set, bits 0-5 are ignored.
            nes.cpu_map[3] = nes.SRAM;
        } else {
            set_CPU_bank(3, prg6 & 0x3f);
        }
    }

    public final void MemoryWrite(int addr, int data) {
        switch (addr & 0xe000) {
        case 0x8000:
            // Only bits 0-3 count, so every command is 0-15 and lands in the inner switch.
            command = data & 0x0f;
            break;

        case 0xa000:
            switch (command) {
            case 0: case 1: case 2: case 3:
            case 4: case 5: case 6: case 7:
                // Commands 0-7 are PPU slots 0-7 directly.
                set_PPU_bank(command, data);
                break;
            case 8:
                prg6 = data;
                set_bank6();
                break;
            case 9:
                // Six bits: up to 64 8K banks. $E000-$FFFF stays on the last bank.
                set_CPU_bank4(data & 0x3f);
                break;
            case 10:
                set_CPU_bank5(data & 0x3f);
                break;
            case 11:
                set_CPU_bank6(data & 0x3f);
                break;
            case 12:
                // 0 vertical, 1 horizontal, 2 and 3 one screen from the first or second page.
                data &= 3;
                if (data == 0) {
                    set_mirroring(NESCore.MIRROR_VERT);
                } else if (data == 1) {
                    set_mirroring(NESCore.MIRROR_HORIZ);
                } else {
                    // 2 gives page 0 and 3 gives page 1.
                    data -= 2;
                    set_mirroring(data, data, data, data);
                }
                break;
            case 13:
                // Every write here acknowledges the IRQ.
                irq_enabled = data;
                // Acknowledges even when the new value keeps bit 0 set.
                nes.clear_mapper_irq();
                break;
            case 14:
                // 14 sets the low byte and 15 the high byte, in either order.
                irq_counter = (irq_counter & 0xff00) | data;
                break;
            case 15:
                irq_counter = (irq_counter & 0x00ff) | (data << 8);
                break;
            }
            break;
        }
    }

    /**
     * The counter goes down once per CPU cycle, 12 clock units, and the IRQ comes when it passes
     * from 0 to $FFFF: a counter of 99 raises it after 100 cycles.
     */
    public final void Clock(int cycles) {
        if ((irq_enabled & 0x80) != 0) {
            irq_clock += cycles;
            // The counter can go below 0 here. The wrap is found by its sign, then masked back to
            // 16 bits.
            irq_counter -= irq_clock / 12;
            irq_clock %= 12;
            if (irq_counter < 0) {
                // Counting goes on from the wrapped value, so the next IRQ comes after another
                // 65536 cycles. At most one IRQ is raised per call.
                irq_counter &= 0xffff;
                // The counter wraps even when bit 0 keeps the IRQ from being raised.
                if ((irq_enabled & 1) != 0) nes.set_mapper_irq();
            }
        }
    }
}
