import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * NAMCOT-3433 and kin: a Namco 108 with PPU A12 wired to CHR A16, so $0000-$0FFF shows the first
 * 64K of CHR and $1000-$1FFF the second. Mirroring is fixed.
 */
public final class Mapper088 extends Mapper {

    // Register picked by the last $8000 write.
    private int reg;

    public Mapper088(NESCore parent) {
        super(parent);
    }

    public final void Reset() {
        set_CPU_banks(0, 1, num_8k_ROM_banks - 2, num_8k_ROM_banks - 1);
        if (num_1k_VROM_banks != 0) {
            // Page $40 starts the upper 64K, so $44-$47 are its pages 4-7.
            set_PPU_banks(0, 1, 2, 3, 0x44, 0x45, 0x46, 0x47);
        }
        reg = 0;
    }

    public final void StateLoad(DataInputStream i) throws IOException {
        reg = i.readInt();
    }

    public final void StateSave(DataOutputStream o) throws IOException {
        o.writeInt(reg);
    }

    public final void MemoryWrite(int addr, int data) {
        // Even addresses in $8000-$9FFF select and odd ones write. $A000-$FFFF is ignored.
        switch (addr & 0xe001) {
        case 0x8000:
            reg = data & 7;
            break;

        case 0x8001:
            switch (reg) {
            case 0:
            case 1:
                // 2K banks at $0000 and $0800; bit 0 is not wired.
                data &= 0x3e;
                // Register 0 fills slots 0-1 and register 1 slots 2-3. $07 maps pages 6 and 7.
                set_PPU_bank(reg << 1, data);
                set_PPU_bank((reg << 1) + 1, data + 1);
                break;
            // Register 2 fills slot 4 ($1000), up to register 5 at slot 7.
            case 2: case 3: case 4: case 5:
                // 1K banks at $1000-$1C00, from the upper 64K.
                set_PPU_bank(reg + 2, (data & 0x3f) | 0x40);
                break;
            case 6:
                // Four bits: 16 8K banks. $C000-$FFFF stays on the last 16K.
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
