/**
 * Handles bank switching and a scanline IRQ for a board whose registers are decoded by the top
 * four and bottom two address bits. PRG switches as a 16K unit at 0x8000 and as an 8K bank at
 * 0xc000. CHR switches as eight directly written 1K banks, and bits 2 and 3 of a 0xb003 write set
 * mirroring. MemoryWrite sets the latch and enable bits that HSync reads. HSync counts up once per
 * call and, at 0xff, raises an IRQ and reloads from the latch, through do_irq or do_pending_irq as
 * chosen by patch in Reset.
 */
public final class Mapper024 extends Mapper {

    /**
     * Bit 1 enables counting; bit 0 decides whether a 0xf002 acknowledge re-enables it.
     */
    private int irq_enabled;
    private int irq_counter;
    private int irq_latch;

    public Mapper024(NESCore parent) {
        super(parent);
    }

    public final void Reset() {
        // Set CPU bank pointers
        set_CPU_banks(0, 1, num_8k_ROM_banks - 2, num_8k_ROM_banks - 1);

        // Set PPU banks
        if (num_1k_VROM_banks != 0) {
            set_PPU_banks(0, 1, 2, 3, 4, 5, 6, 7);
        }

        // One ROM needs the IRQ delivered as pending instead of immediately
        patch = 0;
        if (nes.crc == 0xba6bdd6a) {
            patch = 1;
        }

        irq_enabled = 0;
        irq_counter = 0;
        irq_latch = 0;
    }

    public final void MemoryWrite(int addr, int data) {

        switch (addr & 0xF003) {
            case 0x8000:
                // One byte picks a 16K unit as two consecutive 8K banks: data 3 maps banks 6 and
                // 7.
                set_CPU_bank4(2 * data + 0);
                set_CPU_bank5(2 * data + 1);
                break;

            case 0xb003:
                // After masking the value is always 0, 4, 8 or 12, so exactly one case applies:
                // vertical, horizontal, all page 0, all page 1.
                switch (data&0xc) {
                case 0:set_mirroring(NESCore.MIRROR_VERT);break;
                case 4:set_mirroring(NESCore.MIRROR_HORIZ);break;
                case 8:set_mirroring(0, 0, 0, 0);break;
                case 12:set_mirroring(1, 1, 1, 1);break;
                }
                break;

            case 0xc000:
                set_CPU_bank6(data);
                break;

            case 0xd000:
                set_PPU_bank0(data);
                break;

            case 0xd001:
                set_PPU_bank1(data);
                break;

            case 0xd002:
                set_PPU_bank2(data);
                break;

            case 0xd003:
                set_PPU_bank3(data);
                break;

            case 0xe000:
                set_PPU_bank4(data);
                break;

            case 0xe001:
                set_PPU_bank5(data);
                break;

            case 0xe002:
                set_PPU_bank6(data);
                break;

            case 0xe003:
                set_PPU_bank7(data);
                break;

            case 0xf000:
                irq_latch = data;
                break;

            case 0xf001:
                irq_enabled = (data & 3);
                // Arming reloads the counter from the latch, so the 0xf000 write must come first.
                if (0 != (irq_enabled & 2)) {
                    irq_counter = irq_latch;
                }
                break;

            case 0xf002:
                // With bit 0 clear the mask leaves 0, stopping the counter.
                if (0 != (irq_enabled & 1)) {
                    irq_enabled |= 2;
                } else {
                    irq_enabled &= 1;
                }
                break;
        }
    }

    public final void HSync(int scanline) {
        // Firing leaves irq_enabled unchanged, so counting restarts from the latch each time;
        // latch 0xfe fires on every second call.
        if ((irq_enabled & 2)!=0) {
            if (patch != 0) {
                if (irq_counter == 0xff) {
                    nes.do_pending_irq();
                    irq_counter = irq_latch;
                } else {
                    irq_counter++;
                }
            } else {
                if (irq_counter == 0xff) {
                    nes.do_irq();
                    irq_counter = irq_latch;
                } else {
                    irq_counter++;
                }
            }
        }
    }
}
