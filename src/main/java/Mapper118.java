import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * TxSROM: an MMC3 whose CHR A17 drives CIRAM A10 instead of its own mirroring output. The chip
 * banks nametable fetches like the pattern table at $0000, so bit 7 of the banks mapped there
 * picks each nametable page: the two 2K banks cover two nametables each, the four 1K banks one
 * each. $A000 has no effect.
 */
public final class Mapper118 extends Mapper {

    // regs[0] is the last $8000 write, regs[1]-regs[8] the bank registers R0-R7.
    private int[] regs = new int[9];
    /**
     * A non-zero irq_preset reloads the counter on the next visible line; irq_preset_vbl does the
     * same for a $C001 write during blanking.
     */
    private int irq_enabled, irq_counter, irq_latch, irq_preset, irq_preset_vbl;

    public Mapper118(NESCore parent) {
        super(parent);
    }

    public final void Reset() {
        regs[0] = 0;
        regs[1] = 0;
        regs[2] = 2;
        // R2-R5 start at 1K banks 4-7 and R0, R1 at 0 and 2, so all 8K of CHR starts in order; PRG
        // starts at 0 and 1.
        for (int i = 3; i < 7; i++) regs[i] = i + 1;
        regs[7] = 0;
        regs[8] = 1;
        set_banks();
        irq_enabled = irq_counter = irq_preset = irq_preset_vbl = 0;
        irq_latch = 0xff;
    }

    public final void StateLoad(DataInputStream i) throws IOException {
        for (int j = 0; j < 9; j++) regs[j] = i.readInt();
        irq_enabled = i.readInt();
        irq_counter = i.readInt();
        irq_latch = i.readInt();
        irq_preset = i.readInt();
        irq_preset_vbl = i.readInt();
    }

    public final void StateSave(DataOutputStream o) throws IOException {
        for (int j = 0; j < 9; j++) o.writeInt(regs[j]);
        o.writeInt(irq_enabled);
        o.writeInt(irq_counter);
        o.writeInt(irq_latch);
        o.writeInt(irq_preset);
        o.writeInt(irq_preset_vbl);
    }

    private final void set_banks() {
        // Bit 6 swaps $8000 with $C000, bit 7 swaps the two pattern tables.
        if ((regs[0] & 0x40) != 0) set_CPU_banks(num_8k_ROM_banks - 2, regs[8], regs[7], num_8k_ROM_banks - 1);
        else set_CPU_banks(regs[7], regs[8], num_8k_ROM_banks - 2, num_8k_ROM_banks - 1);

        // c is 4 when bit 7 is set, and i ^ c then moves each slot to the other 4K half. Bit 0 of
        // R0 and R1 is dropped because they are 2K banks.
        int c = (regs[0] & 0x80) >> 5, r0 = regs[1] & 0xfe, r1 = regs[2] & 0xfe;
        int[] p = {r0, r0 + 1, r1, r1 + 1, regs[3], regs[4], regs[5], regs[6]};
        for (int i = 0; i < 8; i++) {
            // Boards with CHR RAM take the same numbers as VRAM banks.
            if (num_1k_VROM_banks != 0) set_PPU_bank(i ^ c, p[i]);
            else set_VRAM_bank(i ^ c, p[i]);
        }
        // The banks now at $0000-$0FFF give the nametable pages.
        set_mirroring(p[c] >> 7, p[c + 1] >> 7, p[c + 2] >> 7, p[c + 3] >> 7);
    }

    public final void MemoryWrite(int addr, int data) {
        switch (addr & 0xe001) {
        case 0x8000:
            regs[0] = data;
            set_banks();
            break;
        case 0x8001:
            // The low three bits of the select byte pick R0-R7, stored one slot up.
            regs[(regs[0] & 7) + 1] = data;
            set_banks();
            break;
        case 0xc000:
            irq_latch = data;
            break;
        case 0xc001:
            // As on Mapper004, the counter reloads from the latch on the next visible line.
            irq_counter |= 0x80;
            if (nes.is_blank_line()) {
                irq_preset_vbl = 0xff;
                irq_preset = 0;
            } else {
                irq_preset = 0xff;
            }
            break;
        case 0xe000:
            // Disabling also drops an IRQ that is already raised.
            irq_enabled = 0;
            nes.clear_mapper_irq();
            break;
        case 0xe001:
            irq_enabled = 1;
            break;
        }
    }

    /** Counts down once per visible line and raises the IRQ at 0, as Mapper004 does. */
    public final void HSync(int scanline) {
        if (scanline < 0 || scanline > 239) return;
        if (irq_preset_vbl != 0) {
            irq_counter = irq_latch;
            irq_preset_vbl = 0;
        }
        if (irq_preset != 0) {
            irq_counter = irq_latch;
            irq_preset = 0;
        } else if (irq_counter > 0) {
            irq_counter--;
        }
        // A counter at 0 is reloaded on the next line. A latch of 0 therefore gives an IRQ on
        // every line while enabled.
        if (irq_counter == 0) {
            if (irq_enabled != 0) nes.set_mapper_irq();
            irq_preset = 0xff;
        }
    }
}
