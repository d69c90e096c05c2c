import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * NAMCOT-3425: a Namco 108 whose CHR A15 also drives CIRAM A10. Bit 5 of the 2K bank at $0000
 * picks the nametable page for $2000-$27FF, and bit 5 of the one at $0800 the page for
 * $2800-$2FFF, since the chip banks nametable fetches like the first pattern table.
 */
public final class Mapper095 extends Mapper {

    // Register picked by the last $8000 write.
    private int reg;
    // Nametable pages from the two 2K CHR registers.
    private int nt0, nt1;

    public Mapper095(NESCore parent) {
        super(parent);
    }

    public final void Reset() {
        // $8000 and $A000 start at the first two 8K banks, while $C000 and $E000 always hold the
        // last two because no register reaches them.
        set_CPU_banks(0, 1, num_8k_ROM_banks - 2, num_8k_ROM_banks - 1);
        if (num_1k_VROM_banks != 0) {
            set_PPU_banks(0, 1, 2, 3, 4, 5, 6, 7);
        }
        reg = 0;
        nt0 = nt1 = 0;
        // Both pages start at 0, matching nt0 and nt1.
        set_mirroring(0, 0, 0, 0);
    }

    public final void StateLoad(DataInputStream i) throws IOException {
        reg = i.readInt();
        nt0 = i.readInt();
        nt1 = i.readInt();
    }

    public final void StateSave(DataOutputStream o) throws IOException {
        o.writeInt(reg);
        o.writeInt(nt0);
        o.writeInt(nt1);
    }

    public final void MemoryWrite(int addr, int data) {
        switch (addr & 0xe001) {
        case 0x8000:
            // Only bits 0-2 are kept, so the swap bits of the select byte have no effect on this
            // board.
            reg = data & 7;
            break;

        case 0x8001:
            switch (reg) {
            case 0:
            case 1:
                // 2K banks at $0000 and $0800; bit 0 is not wired.
                set_PPU_bank(reg << 1, data & 0x3e);
                set_PPU_bank((reg << 1) + 1, (data & 0x3e) + 1);
                if (reg == 0) nt0 = (data >> 5) & 1;
                else nt1 = (data >> 5) & 1;
                // Both pages are applied on every R0 or R1 write, so each write keeps the other
                // register's page.
                set_mirroring(nt0, nt0, nt1, nt1);
                break;
            case 2: case 3: case 4: case 5:
                // R2-R5 are 1K banks at $1000-$1C00: reg 2 goes to slot 4, reg 5 to slot 7.
                set_PPU_bank(reg + 2, data & 0x3f);
                break;
            case 6:
                // 8K at $8000 and at $A000, four bits each, so up to 128K of PRG.
                set_CPU_bank4(data & 0x0f);
                break;
            case 7:
                set_CPU_bank5(data & 0x0f);
                break;
            }
            break;
        }
    }
}
