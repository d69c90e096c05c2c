import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Sunsoft-4: a 16K PRG bank, four 2K CHR banks, and two 1K CHR ROM banks that can replace the
 * two internal nametable pages.
 */
public final class Mapper068 extends Mapper {

    // Nametable page of each slot for mirroring 0 vertical, 1 horizontal, 2 and 3 one-screen.
    private static final int[][] PAGES = {{0, 1, 0, 1}, {0, 0, 1, 1}, {0, 0, 0, 0}, {1, 1, 1, 1}};

    // CHR ROM banks standing in for pages 0 and 1 ($C000 and $D000).
    private int[] nt;
    // Last $E000 write: bits 0-1 the mirroring, bit 4 CHR ROM nametables.
    private int nt_ctrl;

    public Mapper068(NESCore parent) {
        super(parent);
        nt = new int[2];
    }

    public final void Reset() {
        set_CPU_banks(0, 1, num_8k_ROM_banks - 2, num_8k_ROM_banks - 1);
        if (num_1k_VROM_banks != 0) {
            set_PPU_banks(0, 1, 2, 3, 4, 5, 6, 7);
        }
        // $80 matches bit 7, which every $C000 and $D000 write forces on.
        nt[0] = nt[1] = 0x80;
        nt_ctrl = 0;
    }

    public final void StateLoad(DataInputStream i) throws IOException {
        nt[0] = i.readInt();
        nt[1] = i.readInt();
        nt_ctrl = i.readInt();
    }

    public final void StateSave(DataOutputStream o) throws IOException {
        o.writeInt(nt[0]);
        o.writeInt(nt[1]);
        o.writeInt(nt_ctrl);
    }

    public final void MemoryWrite(int addr, int data) {
        switch (addr & 0xf000) {
        case 0x8000: case 0x9000: case 0xa000: case 0xb000:
            // $8000, $9000, $A000 and $B000 fill PPU slots 0-1, 2-3, 4-5 and 6-7.
            set_PPU_bank((addr >> 11) & 6, 2 * data + 0);
            set_PPU_bank(((addr >> 11) & 6) + 1, 2 * data + 1);
            break;

        case 0xc000:
        case 0xd000:
            // Bit 7 is always set: nametables come from the last 128K of CHR ROM.
            nt[(addr >> 12) & 1] = data | 0x80;
            // Mapped again at once so a new bank shows while bit 4 is already on.
            set_nametables();
            break;

        case 0xe000:
            nt_ctrl = data;
            set_nametables();
            break;

        case 0xf000:
            // Four bits: at most 16 banks of 16K.
            set_CPU_bank4(2 * (data & 0x0f) + 0);
            set_CPU_bank5(2 * (data & 0x0f) + 1);
            break;
        }
    }

    /**
     * Nametable slot i shows page PAGES[mode][i]. With bit 4 set that is the CHR ROM bank standing
     * in for the page, otherwise the internal page.
     */
    private void set_nametables() {
        int[] p = PAGES[nt_ctrl & 3];
        if ((nt_ctrl & 0x10) != 0) {
            for (int i = 0; i < 4; i++) {
                // PPU slots 8-11 are the four nametables. Vertical with nt {$85, $90} gives $85,
                // $90, $85, $90.
                set_PPU_bank(8 + i, nt[p[i]]);
            }
        } else {
            set_mirroring(p[0], p[1], p[2], p[3]);
        }
    }
}
