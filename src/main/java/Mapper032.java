/**
 * Switches PRG and CHR banks through a mode register, with no IRQ. Reset sets the default banks
 * and applies per-ROM settings chosen by CRC. MemoryWrite decodes PRG and mode writes by the top
 * four address bits, then the eight 1K CHR bank registers at 0xb000 to 0xb007 with the mask
 * 0xF007.
 */
public final class Mapper032 extends Mapper {

    /**
     * Last 0x9000 write; bit 1 sends 0x8000 writes to slot 6 instead of slot 4.
     */
    private int regs;

    public Mapper032(NESCore parent) {
        super(parent);
    }

    public final void Reset() {
        set_CPU_banks(0, 1, num_8k_ROM_banks - 2, num_8k_ROM_banks - 1);
        if (num_1k_VROM_banks != 0) {
            set_PPU_banks(0, 1, 2, 3, 4, 5, 6, 7);
        }

        patch = 0;
        // With patch set, bit 6 of a 0xb006 or 0xb007 write also sets the nametable layout.
        if (nes.crc == 0xc0fed437) {
            set_mirroring(0, 0, 0, 0);
            patch = 1;
        }
        if (nes.crc == 0xfd3fc292) {
            // All four slots start at banks 30 and 31 instead of the first and last pairs.
            set_CPU_banks(30, 31, 30, 31);
        }
        regs = 0;
    }

    public final void MemoryWrite(int addr, int data) {

        switch (addr & 0xF000)
        {
            case 0x8000:
                // Changing the mode bit leaves the banks already loaded where they are.
                if (0 != (regs & 2)) {
                    set_CPU_bank6(data);
                } else {
                    set_CPU_bank4(data);
                }
                break;

            case 0x9000:
                if (0 != (data & 1)) {
                    set_mirroring(NESCore.MIRROR_HORIZ);
                } else {
                    set_mirroring(NESCore.MIRROR_VERT);
                }
                regs = data;
                break;

            case 0xa000:
                set_CPU_bank5(data);
                break;
        }

        switch (addr & 0xF007) {
            case 0xb000:
                set_PPU_bank0(data);
                break;

            case 0xb001:
                set_PPU_bank1(data);
                break;

            case 0xb002:
                set_PPU_bank2(data);
                break;

            case 0xb003:
                set_PPU_bank3(data);
                break;

            case 0xb004:
                set_PPU_bank4(data);
                break;

            case 0xb005:
                set_PPU_bank5(data);
                break;

            case 0xb006:
                if (patch == 1) {
                    // Bit 6 set gives pages 0, 0, 0, 1; the bank number still uses the full byte.
                    if (0 != (data & 0x40)) {
                        set_mirroring(0, 0, 0, 1);
                    }
                }
                set_PPU_bank6(data);
                break;

            case 0xb007:
                if (patch == 1) {
                    if (0 != (data & 0x40)) {
                        set_mirroring(0, 0, 0, 0);
                    }
                }
                set_PPU_bank7(data);
                break;
        }
    }
}
