import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * NAMCOT-3446: a Namco 108 whose four 1K CHR registers are wired as 2K banks covering all of
 * $0000-$1FFF, so up to 128K of CHR. The two 2K registers are unused. Mirroring is fixed.
 */
public final class Mapper076 extends Mapper {

    // Register picked by the last $8000 write.
    private int reg;

    public Mapper076(NESCore parent) {
        super(parent);
    }

    public final void Reset() {
        set_CPU_banks(0, 1, num_8k_ROM_banks - 2, num_8k_ROM_banks - 1);
        if (num_1k_VROM_banks != 0) {
            set_PPU_banks(0, 1, 2, 3, 4, 5, 6, 7);
        }
        reg = 0;
    }

    public final void StateLoad(DataInputStream i) throws IOException {
        reg = i.readInt();
    }

    public final void StateSave(DataOutputStream o) throws IOException {
        o.writeInt(reg);
    }

    /**
     * A0 and bits 13-15 pick the port. Even addresses in $8000-$9FFF select, odd ones write, and
     * $A000-$FFFF is ignored.
     */
    public final void MemoryWrite(int addr, int data) {
        switch (addr & 0xe001) {
        case 0x8000:
            // Registers 0 and 1 are the unused 2K ones, so their writes fall through.
            reg = data & 7;
            break;

        case 0x8001:
            // Six bits: 64 2K CHR banks or 64 8K PRG banks.
            data &= 0x3f;
            if (reg >= 2 && reg <= 5) {
                // Registers 2-5 map 2K at $0000, $0800, $1000 and $1800.
                int slot = (reg - 2) << 1;
                // Register 4 puts 2K bank d in slots 4-5 as pages 2d and 2d+1.
                set_PPU_bank(slot, data << 1);
                set_PPU_bank(slot + 1, (data << 1) + 1);
            } else if (reg == 6) {
                set_CPU_bank4(data);
            } else if (reg == 7) {
                set_CPU_bank5(data);
            }
            break;
        }
    }
}
