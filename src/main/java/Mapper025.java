/*
 * Emulates a board with nibble-assembled 1K CHR banks, a switchable PRG mode and a cycle-counted
 * IRQ, and can save and restore that state. MemoryWrite runs two decodes in turn: the top four
 * address bits select PRG writes, then the mask 0xF00F selects mirroring, mode, CHR nibble and IRQ
 * registers. regs keeps the values that the mode swap and nibble writes build on. Clock advances
 * the IRQ counter from elapsed cycles instead of scanlines. StateSave and StateLoad handle the
 * same fields in the same order, so both must change together.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Mapper025 extends Mapper {

    /**
     * Entries 0 to 7 are CHR bank numbers, 8 and 9 the PRG banks in slots 4 and 6, and 10 the last
     * mode write, whose bit 1 chooses which of those a 0x8000 write replaces.
     */
    private int[] regs;
    private int irq_enabled;
    private int irq_counter;
    private int irq_latch;
    private int irq_occur;
    /**
     * Cycles accumulated toward the next counter step, carried between Clock calls.
     */
    private int irq_clock;

    public Mapper025(NESCore parent) {
        super(parent);
        regs = new int[11];
        parent.exclk_mapper = true;
    }

    public final void Reset() {
        set_CPU_banks(0, 1, num_8k_ROM_banks - 2, num_8k_ROM_banks - 1);
        if (num_1k_VROM_banks != 0) {
            set_PPU_banks(0, 1, 2, 3, 4, 5, 6, 7);
        }

        for (int i = 0; i < 11; i++) {
            regs[i] = 0;
        }
        // Matches the second-to-last bank placed in slot 6 above, so the first mode swap moves the
        // bank actually mapped there.
        regs[9] = num_8k_ROM_banks - 2;
        irq_enabled = 0;
        irq_counter = 0;
        irq_latch = 0;
        irq_occur = 0;
        irq_clock = 0;
    }
    
    public final void StateLoad(DataInputStream i)throws IOException {
        for (int j=0;j<11;j++)
        	regs[j]=i.readInt();
        irq_enabled =i.readInt();
        irq_counter=i.readInt();
        irq_latch = i.readInt();
        irq_occur = i.readInt();
        irq_clock = i.readInt();
    }

    public final void StateSave(DataOutputStream o) throws IOException{
        for (int j=0;j<11;j++)
        	o.writeInt(regs[j]);
        o.writeInt(irq_enabled);
        o.writeInt(irq_counter);
        o.writeInt(irq_latch);
        o.writeInt(irq_occur);
        o.writeInt(irq_clock);
    }

    public final void MemoryWrite(int addr, int data) {
        // 0x8000 and 0xa000 writes also pass through the second switch but match none of its
        // cases, so they only change PRG.
        switch(addr&0xf000){
        case 0x8000:
            if (0 !=(regs[10] & 2)) {
                regs[9] = data;
                set_CPU_bank6(data);
            } else {
                regs[8] = data;
                set_CPU_bank4(data);
            }
            break;

        case 0xa000:
            set_CPU_bank5(data);
            break;

        default:
            break;
        }

        switch(addr&0xF00F)
        {
        case 0x9000:
        {
            data&=3;
            if (0==data) {
                set_mirroring(NESCore.MIRROR_VERT);
            } else if (data==1) {
                set_mirroring(NESCore.MIRROR_HORIZ);
            } else if (data==2) {
                set_mirroring(0, 0, 0, 0);
            } else {
                set_mirroring(1, 1, 1, 1);
            }
            break;
        }

        case 0x9001:
        case 0x9004:
           // Swapping the PRG mode exchanges the $8000 and $C000 banks
           if ((regs[10] & 2) != (data & 2))
           {
              int temp;
              temp = regs[8];
              regs[8] = regs[9];
              regs[9] = temp;
              set_CPU_bank4(regs[8]);
              set_CPU_bank6(regs[9]);
           }
           regs[10] = data;
           break;

        // Unlike Mapper023, offsets 0 and 1 of each group set the low nibbles of two banks and
        // offsets 2 and 3 set their high nibbles.
        case 0xb000: {regs[0]=(regs[0]&0xf0)|(data&0x0f);set_PPU_bank0(regs[0]);break;}
        case 0xb001:case 0xb004:{regs[1]=(regs[1]&0xf0)|(data&0x0f);set_PPU_bank1(regs[1]);break;}
        case 0xb002:case 0xb008:{regs[0]=(regs[0]&0x0f)|((data&0x0f)<<4);set_PPU_bank0(regs[0]);break;}
        case 0xb003:case 0xb00c:{regs[1]=(regs[1]&0x0f)|((data&0x0f)<<4);set_PPU_bank1(regs[1]);break;}

        case 0xc000:{regs[2]=(regs[2]&0xf0)|(data&0x0f);set_PPU_bank2(regs[2]);break;}
        case 0xc001:case 0xc004:{regs[3]=(regs[3]&0xf0)|(data&0x0f);set_PPU_bank3(regs[3]);break;}
        case 0xc002:case 0xc008:{regs[2]=(regs[2]&0x0f)|((data&0x0f)<<4); set_PPU_bank2(regs[2]);break;}
        case 0xc003:case 0xc00c:{regs[3]=(regs[3]&0x0f)|((data&0x0f)<<4); set_PPU_bank3(regs[3]);break;}

        case 0xd000:{regs[4]=(regs[4]&0xf0)|(data&0x0f);set_PPU_bank4(regs[4]);break;}
        case 0xd001:case 0xd004:{regs[5]=(regs[5]&0xf0)|(data&0x0f);set_PPU_bank5(regs[5]);break;}
        case 0xd002:case 0xd008:{regs[4]=(regs[4]&0x0f)|((data&0x0f)<<4);set_PPU_bank4(regs[4]);break;}
        case 0xd003:case 0xd00c:{regs[5]=(regs[5]&0x0f)|((data&0x0f)<<4);set_PPU_bank5(regs[5]);break;}

        case 0xe000:{regs[6]=(regs[6]&0xf0)|(data&0x0f);set_PPU_bank6(regs[6]);break;}
        case 0xe001:case 0xe004:{regs[7]=(regs[7]&0xf0)|(data&0x0f);set_PPU_bank7(regs[7]);break;}
        case 0xe002:case 0xe008:{regs[6]=(regs[6]&0x0f)|((data&0x0f)<<4);set_PPU_bank6(regs[6]);break;}
        case 0xe003:case 0xe00c:{regs[7]=(regs[7]&0x0f)|((data&0x0f)<<4);set_PPU_bank7(regs[7]);break;}

        case 0xf000:
            irq_latch=(irq_latch&0xf0)|(data&0x0f);
            // Every IRQ register write clears a pending mapper IRQ.
            nes.clear_mapper_irq();
            break;

        case 0xf001:
        case 0xf004:
           irq_enabled = data & 3;
           // Enabling reloads the counter and zeroes the accumulator, so the first step comes a
           // full 1364 cycles later.
           irq_counter = irq_latch;
           irq_clock = 0;
           nes.clear_mapper_irq();
           break;

        case 0xf002:
        case 0xf008:
            irq_latch=(irq_latch&0x0f)|((data&0x0f)<<4);
            nes.clear_mapper_irq();
            break;

        case 0xf003:
        case 0xf00c:
           irq_enabled = (irq_enabled & 1) * 3;
            nes.clear_mapper_irq();
           break;
        }
    }

    public final void Clock(int cycles) {
        if (0!=(irq_enabled & 2)) {
           irq_clock+=cycles;
           // One call can cover several steps: with latch 0xfe, irq_clock 0 and 3000 cycles, the
           // first step gives 0xff, the second reaches 256, reloads 0xfe and raises the IRQ, and
           // 272 cycles carry over.
           while (irq_clock >= 1364) {
              irq_clock -= 1364;
              if (++irq_counter >= 256)
              {
                  irq_counter = irq_latch;
                  nes.set_mapper_irq();
              }
           }
        }
     }
}
