/** Irem TAM-S1: the last 16K at $8000, a switchable 16K at $C000, CHR RAM. */
public final class Mapper097 extends Mapper {

    public Mapper097(NESCore parent) {
        super(parent);
    }

    public final void Reset() {
        // Both halves show the last 16K until the first write, which changes $C000 only.
        set_CPU_banks(num_8k_ROM_banks - 2, num_8k_ROM_banks - 1, num_8k_ROM_banks - 2, num_8k_ROM_banks - 1);
    }

    public final void MemoryWrite(int addr, int data) {
        // One register at $8000-$BFFF: bits 0-3 the 16K bank at $C000, bits 7-6 the mirroring
        // (0 one screen, 1 horizontal, 2 vertical, 3 the other screen).
        if (addr < 0xc000) {
            // The 16K bank is doubled into 8K slots: data $03 gives 8K banks 6 and 7.
            set_CPU_bank6((data & 0x0f) * 2);
            set_CPU_bank7((data & 0x0f) * 2 + 1);
            // For a byte, data >> 6 is 0-3, so default only sees 3.
            switch (data >> 6) {
                case 0: set_mirroring(0, 0, 0, 0); break;
                case 1: set_mirroring(NESCore.MIRROR_HORIZ); break;
                case 2: set_mirroring(NESCore.MIRROR_VERT); break;
                default: set_mirroring(1, 1, 1, 1); break;
            }
        }
    }
}
