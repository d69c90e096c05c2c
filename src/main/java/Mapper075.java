import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Konami VRC1: three 8K PRG banks and two 4K CHR banks. */
public final class Mapper075 extends Mapper {

    // The 4K CHR banks at PPU $0000 and $1000, 5 bits each.
    private int chr0;
    private int chr1;

    public Mapper075(NESCore parent) {
        super(parent);
    }

    public final void Reset() {
        set_CPU_banks(0, 1, num_8k_ROM_banks - 2, num_8k_ROM_banks - 1);
        if (num_1k_VROM_banks != 0) {
            set_PPU_banks(0, 1, 2, 3, 4, 5, 6, 7);
        }
        chr0 = 0;
        // Matches the mapping set by Reset: 4K bank 1 is pages 4-7 at $1000.
        chr1 = 1;
    }

    public final void StateLoad(DataInputStream i) throws IOException {
        chr0 = i.readInt();
        chr1 = i.readInt();
    }

    public final void StateSave(DataOutputStream o) throws IOException {
        o.writeInt(chr0);
        o.writeInt(chr1);
    }

    /** Maps a 4K bank as four 1K banks from PPU slot first. */
    private void setChr(int first, int bank) {
        for (int i = 0; i < 4; i++) {
            // 4K bank $15 is 1K pages $54-$57.
            set_PPU_bank(first + i, bank * 4 + i);
        }
    }

    public final void MemoryWrite(int addr, int data) {
        switch (addr & 0xf000) {
            case 0x8000:
                // Four bits: 16 8K banks. $E000-$FFFF stays on the last bank.
                set_CPU_bank4(data & 0x0f);
                break;

            case 0xa000:
                set_CPU_bank5(data & 0x0f);
                break;

            case 0xc000:
                set_CPU_bank6(data & 0x0f);
                break;

            case 0x9000:
                // Bit 0 mirroring (0 vertical, 1 horizontal), left alone on four-screen boards.
                // Bits 1 and 2 are bit 4 of the two CHR banks.
                if (nes.mirroring != NESCore.MIRROR_FOUR_SCREEN) {
                    set_mirroring((data & 1) != 0 ? NESCore.MIRROR_HORIZ : NESCore.MIRROR_VERT);
                }
                // Bit 1 moves up to bit 4 of chr0 and bit 2 to bit 4 of chr1.
                chr0 = (chr0 & 0x0f) | ((data & 2) << 3);
                chr1 = (chr1 & 0x0f) | ((data & 4) << 2);
                // Both halves are mapped again, since either high bit may have changed.
                setChr(0, chr0);
                setChr(4, chr1);
                break;

            // Low four bits of the CHR banks. $F000 = 5 after $9000 = 4 gives 4K bank $15 at $1000.
            case 0xe000:
                // Bit 4 from $9000 is kept.
                chr0 = (chr0 & 0x10) | (data & 0x0f);
                setChr(0, chr0);
                break;

            case 0xf000:
                chr1 = (chr1 & 0x10) | (data & 0x0f);
                setChr(4, chr1);
                break;
        }
    }
}
