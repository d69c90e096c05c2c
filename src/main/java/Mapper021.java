import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Konami VRC4a (registers on A1/A2) and VRC4c (A6/A7) share this number. */
public final class Mapper021 extends Mapper {

    // regs[0..7] are the CHR banks, regs[8] the PRG bank of $8000 or $C000, regs[9] the swap
    // mode (bit 1).
    private int[] regs;
    /**
     * Bits 0-2 as written to register 2 at $F000; bit 1 is the one that makes Clock count.
     */
    private int irq_enabled;
    private int irq_counter;
    private int irq_latch;
    /**
     * Units (twelfths of a CPU cycle) toward the next counter step; every write to register 2 at
     * $F000 resets it.
     */
    private int irq_clock;

    public Mapper021(NESCore parent) {
        super(parent);
        regs = new int[10];
        parent.exclk_mapper = true;
    }

    public final void Reset() {
        // This matches regs[8] = 0 and regs[9] = 0: bank 0 at $8000 and the second-last bank at
        // $C000.
        set_CPU_banks(0, 1, num_8k_ROM_banks - 2, num_8k_ROM_banks - 1);
        if (num_1k_VROM_banks != 0) {
            set_PPU_banks(0, 1, 2, 3, 4, 5, 6, 7);
        }
        for (int i = 0; i < 8; i++) {
            regs[i] = i;
        }
        regs[8] = 0;
        regs[9] = 0;
        irq_enabled = 0;
        irq_counter = 0;
        irq_latch = 0;
        irq_clock = 0;
    }

    /** Same order as StateSave: 10 regs, then enabled, counter, latch and clock. */
    public final void StateLoad(DataInputStream i) throws IOException {
        for (int j = 0; j < 10; j++)
            regs[j] = i.readInt();
        irq_enabled = i.readInt();
        irq_counter = i.readInt();
        irq_latch = i.readInt();
        irq_clock = i.readInt();
    }

    public final void StateSave(DataOutputStream o) throws IOException {
        for (int j = 0; j < 10; j++)
            o.writeInt(regs[j]);
        o.writeInt(irq_enabled);
        o.writeInt(irq_counter);
        o.writeInt(irq_latch);
        o.writeInt(irq_clock);
    }

    /** In swap mode $8000 holds the second-last bank and regs[8] moves to $C000. */
    private void setPrg() {
        if ((regs[9] & 2) != 0) {
            set_CPU_bank4(num_8k_ROM_banks - 2);
            set_CPU_bank6(regs[8]);
        } else {
            set_CPU_bank4(regs[8]);
            set_CPU_bank6(num_8k_ROM_banks - 2);
        }
    }

    public final void MemoryWrite(int addr, int data) {
        // Register 0-3 within each 4K range: A1 or A6 is bit 0, A2 or A7 is bit 1, so $x004 and
        // $x080 are both register 2.
        int r = ((addr >> 1) | (addr >> 6)) & 3;
        switch (addr & 0xf000) {
            case 0x8000:
                // Five bits, so up to 32 8K banks.
                regs[8] = data & 0x1f;
                setPrg();
                break;

            case 0x9000:
                if (r < 2) {
                    // 0 vertical, 1 horizontal, 2 and 3 one screen.
                    switch (data & 3) {
                        case 0: set_mirroring(NESCore.MIRROR_VERT); break;
                        case 1: set_mirroring(NESCore.MIRROR_HORIZ); break;
                        // One screen: 2 uses the first nametable, 3 the second.
                        case 2: set_mirroring(0, 0, 0, 0); break;
                        default: set_mirroring(1, 1, 1, 1); break;
                    }
                } else {
                    // The whole byte is kept, but setPrg looks only at bit 1.
                    regs[9] = data;
                    setPrg();
                }
                break;

            case 0xa000:
                set_CPU_bank5(data & 0x1f);
                break;

            case 0xb000:
            case 0xc000:
            case 0xd000:
            case 0xe000:
            {
                // Two banks per 4K range: registers 0/1 are the low nibble and the high five bits
                // of the first, 2/3 those of the second. $B000 = 5 then $B002 = 3 gives bank $35.
                int bank = ((addr >> 12) - 0xb) * 2 + (r >> 1);
                if ((r & 1) == 0) {
                    regs[bank] = (regs[bank] & 0x1f0) | (data & 0x0f);
                } else {
                    regs[bank] = (regs[bank] & 0x0f) | ((data & 0x1f) << 4);
                }
                // The bank is remapped after each half, so between the two writes it points at a
                // mix of old and new bits.
                set_PPU_bank(bank, regs[bank]);
                break;
            }

            case 0xf000:
                switch (r) {
                    case 0:
                        irq_latch = (irq_latch & 0xf0) | (data & 0x0f);
                        break;
                    case 1:
                        irq_latch = (irq_latch & 0x0f) | ((data & 0x0f) << 4);
                        break;
                    case 2:
                        // Bit 0 is kept for the acknowledge, bit 1 counts, bit 2 picks cycle mode.
                        // The prescaler restarts, and the counter reloads when bit 1 is set.
                        irq_enabled = data & 7;
                        irq_clock = 0;
                        if ((irq_enabled & 2) != 0) {
                            irq_counter = irq_latch;
                        }
                        // Every control write acknowledges a pending IRQ.
                        nes.clear_mapper_irq();
                        break;
                    default:
                        // Acknowledge: bit 0 becomes the new bit 1.
                        irq_enabled = (irq_enabled & 5) | ((irq_enabled & 1) << 1);
                        nes.clear_mapper_irq();
                        break;
                }
                break;
        }
    }

    /**
     * The counter counts up once per scanline (1364 units, 113 2/3 CPU cycles) or, in cycle mode,
     * once per CPU cycle (12 units). Past 0xff it reloads from the latch and raises the IRQ, so
     * latch 0 in cycle mode gives an IRQ every 256 cycles.
     */
    public final void Clock(int cycles) {
        if ((irq_enabled & 2) != 0) {
            irq_clock += cycles;
            int step = (irq_enabled & 4) != 0 ? 12 : 1364;
            while (irq_clock >= step) {
                irq_clock -= step;
                // The IRQ is not cleared here; it stays raised until register 2 or 3 at $F000 is
                // written.
                if (++irq_counter > 0xff) {
                    irq_counter = irq_latch;
                    nes.set_mapper_irq();
                }
            }
        }
    }
}
