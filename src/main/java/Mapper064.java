import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Tengen RAMBO-1: MMC3-like, with a third switchable PRG bank (R15), a 1K CHR mode (R8, R9) and
 * an IRQ counter clocked by scanlines or by every fourth CPU cycle.
 */
public final class Mapper064 extends Mapper {

    /**
     * R0-R15 as written through $8001. The low four bits of cmd pick the index, so all sixteen are
     * stored.
     */
    private int[] regs;
    // Last $8000 write: bits 0-3 the register, bit 5 1K CHR mode, bit 6 PRG swap, bit 7 CHR swap.
    private int cmd;
    private int irq_enabled;
    private int irq_counter;
    private int irq_latch;
    // 0 counts scanlines, 1 counts CPU cycles.
    private int irq_mode;
    // Set by $C001: the next clock loads latch + 1.
    private int irq_reload;
    private int irq_clock;

    public Mapper064(NESCore parent) {
        super(parent);
        regs = new int[16];
        parent.exclk_mapper = true;
    }

    public final void Reset() {
        for (int i = 0; i < 16; i++) {
            regs[i] = 0;
        }
        // CHR starts as identity and PRG as the first two and last two 8K banks.
        regs[1] = 2;
        regs[2] = 4;
        regs[3] = 5;
        regs[4] = 6;
        regs[5] = 7;
        regs[7] = 1;
        regs[8] = 1;
        regs[9] = 3;
        regs[15] = num_8k_ROM_banks - 2;
        cmd = 0;
        set_banks();

        irq_enabled = 0;
        irq_counter = 0;
        irq_latch = 0;
        irq_mode = 0;
        irq_reload = 0;
        irq_clock = 0;
    }

    public final void StateLoad(DataInputStream i) throws IOException {
        for (int j = 0; j < 16; j++)
            regs[j] = i.readInt();
        cmd = i.readInt();
        irq_enabled = i.readInt();
        irq_counter = i.readInt();
        irq_latch = i.readInt();
        irq_mode = i.readInt();
        irq_reload = i.readInt();
        irq_clock = i.readInt();
    }

    public final void StateSave(DataOutputStream o) throws IOException {
        for (int j = 0; j < 16; j++)
            o.writeInt(regs[j]);
        o.writeInt(cmd);
        o.writeInt(irq_enabled);
        o.writeInt(irq_counter);
        o.writeInt(irq_latch);
        o.writeInt(irq_mode);
        o.writeInt(irq_reload);
        o.writeInt(irq_clock);
    }

    public final void MemoryWrite(int addr, int data) {
        // As on the MMC3, A15-A13 and A0 pick the register.
        switch (addr & 0xe001) {
        case 0x8000:
            cmd = data;
            set_banks();
            break;

        case 0x8001:
            regs[cmd & 0x0f] = data;
            set_banks();
            break;

        case 0xa000:
            if ((data & 1) != 0) {
                set_mirroring(NESCore.MIRROR_HORIZ);
            } else {
                set_mirroring(NESCore.MIRROR_VERT);
            }
            break;

        case 0xc000:
            irq_latch = data;
            break;

        case 0xc001:
            irq_mode = data & 1;
            // The reload waits for the next clock, and irq_clock = 0 restarts the four-cycle
            // prescaler.
            irq_reload = 1;
            irq_clock = 0;
            break;

        case 0xe000:
            // $E000 disables and acknowledges, while $E001 enables without acknowledging.
            irq_enabled = 0;
            nes.clear_mapper_irq();
            break;

        case 0xe001:
            irq_enabled = 1;
            break;
        }
    }

    private void set_banks() {
        // In PRG swap mode R15 moves to $8000 and R6, R7 move up one slot.
        if ((cmd & 0x40) != 0) {
            set_CPU_banks(regs[15], regs[6], regs[7], num_8k_ROM_banks - 1);
        } else {
            set_CPU_banks(regs[6], regs[7], regs[15], num_8k_ROM_banks - 1);
        }
        if (num_1k_VROM_banks == 0) {
            return;
        }
        // CHR swap exchanges $0000-$0FFF with $1000-$1FFF, which is slot index XOR 4.
        int x = (cmd & 0x80) >> 5;
        if ((cmd & 0x20) != 0) {
            set_PPU_bank(0 ^ x, regs[0]);
            set_PPU_bank(1 ^ x, regs[8]);
            set_PPU_bank(2 ^ x, regs[1]);
            set_PPU_bank(3 ^ x, regs[9]);
        } else {
            // In 2K mode the low bit of R0 and R1 is ignored: R0 = 5 maps 1K banks 4 and 5.
            set_PPU_bank(0 ^ x, regs[0] & 0xfe);
            set_PPU_bank(1 ^ x, regs[0] | 1);
            set_PPU_bank(2 ^ x, regs[1] & 0xfe);
            set_PPU_bank(3 ^ x, regs[1] | 1);
        }
        set_PPU_bank(4 ^ x, regs[2]);
        set_PPU_bank(5 ^ x, regs[3]);
        set_PPU_bank(6 ^ x, regs[4]);
        set_PPU_bank(7 ^ x, regs[5]);
    }

    /**
     * One counter clock. After $C001 the counter loads latch + 1; at 0 it reloads the latch;
     * otherwise it counts down and raises the IRQ when it reaches 0, so with latch 4 the IRQ comes
     * on the sixth clock after $C001 and then every fifth.
     */
    private void clock_irq() {
        if (irq_reload != 0) {
            irq_counter = irq_latch + 1;
            irq_reload = 0;
        } else if (irq_counter == 0) {
            // This branch means the counter was at 0; it reloads without an IRQ.
            irq_counter = irq_latch;
        } else if (--irq_counter == 0 && irq_enabled != 0) {
            nes.set_mapper_irq();
        }
    }

    /** In scanline mode the visible lines 0-239 clock the counter. */
    public final void HSync(int scanline) {
        if (irq_mode == 0 && 0 <= scanline && scanline <= 239) {
            clock_irq();
        }
    }

    /** In CPU cycle mode every 4 cycles (48 units) clock the counter. */
    public final void Clock(int cycles) {
        if (irq_mode != 0) {
            irq_clock += cycles;
            // irq_clock only grows in cycle mode, and a $C001 write drops any leftover.
            while (irq_clock >= 48) {
                irq_clock -= 48;
                clock_irq();
            }
        }
    }
}
