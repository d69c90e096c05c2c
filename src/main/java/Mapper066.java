/**
 * GxROM (mapper 66): one register at $8000-$FFFF picks a 32K PRG bank (bits 4-5) and an 8K CHR
 * bank (bits 0-1). Jaleco JF-11/JF-14 (mapper 140) take the same register at $6000-$7FFF, with
 * four CHR bits.
 */
public final class Mapper066 extends Mapper {

    public Mapper066(NESCore parent) {
        super(parent);
    }

    public final void Reset() {
        set_banks(0, 0);
    }

    public final void MemoryWrite(int addr, int data) {
        // mapper_no decides which of the two write ranges is live; writes to the other are
        // ignored.
        if (mapper_no == 66) {
            set_banks((data >> 4) & 3, data & 3);
        }
    }

    public final void MemoryWriteSaveRAM(int addr, int data) {
        if (mapper_no == 140) {
            set_banks((data >> 4) & 3, data & 0x0f);
        }
    }

    // A value of 0x21 maps 8K PRG banks 8-11 and 1K CHR banks 8-15.
    private void set_banks(int prg, int chr) {
        // A 32K bank is four 8K banks, so prg 2 starts at bank 8.
        set_CPU_banks(prg * 4, prg * 4 + 1, prg * 4 + 2, prg * 4 + 3);
        if (num_1k_VROM_banks != 0) {
            chr *= 8;
            set_PPU_banks(chr, chr + 1, chr + 2, chr + 3, chr + 4, chr + 5, chr + 6, chr + 7);
        }
    }
}
