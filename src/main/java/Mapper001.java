/** Mapper No. 1 */
public final class Mapper001 extends Mapper {
    /**
     * Count of bits shifted in so far for the current serial load, from 0 to 4; the fifth write
     * commits them.
     */
    private int write_count;
    /**
     * Value being built LSB first: bit n comes from bit 0 of the nth write.
     */
    private int bits;
    /**
     * The four 5-bit registers, indexed by address bits A14-A13; regs[0] holds the mirroring, PRG
     * mode and CHR mode bits.
     */
    private int[] regs;
    /**
     * Address of the previous write, compared only on A14-A13 to notice a change of target
     * register.
     */
    private int last_write_addr;
    
    // Two switchable 8k WRAM banks (patched games only)
    private int wram_bank;
	/**
	 * Count of bit-0 values seen over the current group of five writes to $BFFF; nonzero means at
	 * least one was 1.
	 */
	private int wram_flag;
	private int wram_count;
	private byte[][] wram = new byte[2][0x2000];
	
    /**
     * ROM size classes, derived in Reset from the 8k bank count.
     */
    private static final int MMC1_SMALL = 0;
    private static final int MMC1_512K = 1;
    private static final int MMC1_1024K = 2;
    
    private int MMC1_Size;
    /**
     * Selects a 256K block of 32 8k pages; it is added as base<<5 to each bank number.
     */
    private int MMC1_256K_base;
    /**
     * Toggle that lets a base change take effect only on every second qualifying register write.
     */
    private int MMC1_swap;
    private int MMC1_bank1,MMC1_bank2,MMC1_bank3,MMC1_bank4;
    /**
     * Page numbers kept in the fixed upper half in 16k mode.
     */
    private int MMC1_HI1,MMC1_HI2;
    public Mapper001(NESCore nes){
        super(nes);
        regs = new int[4];
    }
    @Override
    public void Reset(){
    	patch = 0;
    	// Only the ROM with this CRC enables the banked WRAM; both 8k banks are filled from SRAM,
    	// bank 1 from offset 0x2000.
    	if(this.nes.crc == 0xb8747abf){
    		System.out.println("patch=1");
    		patch = 1;
    		wram_bank = 0;
    		wram_flag = 0;
    		wram_count = 0;
    		this.nes.cpu_map[3] = wram[0];
    		for(int i = 0; i < 2; i++){
				for(int j = 0; j < 0x2000; j++){
					wram[i][j] = this.nes.SRAM[i * 0x2000 + j];
				}
			}
    	}
    	
        write_count = 0;
        bits = 0;
        regs[0] = 0x0c;       // Reset MMC1
        regs[1] = 0;
        regs[2] = 0;
        regs[3] = 0;
        // Converts the 8k bank count to kilobytes, e.g. 64 banks give 512 and select MMC1_512K.
        int size = num_8k_ROM_banks*8;
        if(size == 1024)      MMC1_Size = MMC1_1024K;
        else if(size == 512)  MMC1_Size = MMC1_512K;
        else                  MMC1_Size = MMC1_SMALL;
        MMC1_256K_base = 0x00;
        MMC1_swap = 0;

        // Small ROMs fix the last two banks, e.g. 16 banks give 14 and 15; larger ROMs use
        // 0x1E/0x1F, the last two pages within the current 256K block.
        if(MMC1_Size == MMC1_SMALL){
            MMC1_HI1 = num_8k_ROM_banks-2;
            MMC1_HI2 = num_8k_ROM_banks-1;
        }else{
            MMC1_HI1 = 0x1E;
            MMC1_HI2 = 0x1F;
        }
        MMC1_bank1 = 0;
        MMC1_bank2 = 1;
        MMC1_bank3 = MMC1_HI1;
        MMC1_bank4 = MMC1_HI2;
        MMC1_set_CPU_banks();
    }
    /**
     * Each page is the block base plus a 5-bit bank, e.g. base 1 and bank 4 give page 36.
     */
    private final void MMC1_set_CPU_banks(){
        set_CPU_banks((MMC1_256K_base<<5)+(MMC1_bank1&0x1F),
            (MMC1_256K_base<<5)+(MMC1_bank2&0x1F),
            (MMC1_256K_base<<5)+(MMC1_bank3&0x1F),
            (MMC1_256K_base<<5)+(MMC1_bank4&0x1F));
    }
	public void MemoryWriteSaveRAM(int addr, int data){
		if(patch != 0){
			wram[wram_bank][addr&0x1FFF] = (byte)data;
			// Both WRAM banks are mirrored back into SRAM at every write, keeping the layout Reset
			// loads from.
			this.nes.SRAM[addr&0x1FFF] = wram[0][addr&0x1FFF];
			// For $6000-$7FFF, addr&0x3FFF equals 0x2000 plus the bank offset, so bank 1 lands in
			// the second 8k of SRAM.
			this.nes.SRAM[addr&0x3FFF] = wram[1][addr&0x1FFF];
		}
	}
	
    @Override
    public final void MemoryWrite(int addr, int data){
    	// Five writes to $BFFF select the WRAM bank
    	if(patch != 0 && addr == 0xBFFF){
			// No return follows this block, so a $BFFF write also feeds the normal serial load
			// below.
			wram_count++;
			wram_flag += (data&1);
			if(wram_count == 5){
				if(wram_flag != 0){
					wram_bank = 1;
					this.nes.cpu_map[3] = wram[1];
				}else{
					wram_bank = 0;
					this.nes.cpu_map[3] = wram[0];
				}
				wram_flag = 0;
				wram_count = 0;
			}
    	}
        // Restart the serial load when a different register is addressed
        if((addr&0x6000) != (last_write_addr&0x6000)){
        	write_count = 0;
        	bits = 0;
        }
        last_write_addr = addr;
        // Bit 7 resets the shift register
        if((data & 0x80)!=0){
        	write_count=0;
        	bits=0;
            regs[0] |= 0x0C;
            return;
        }
        // Example: data bit 0 values 1,0,1,1,0 over five writes produce bits = 0b01101 = 13.
        if((data & 1)!=0) bits |= 1 << (write_count);
        if(++write_count<5) return;
        // Fifth write: commit the collected bits
        int reg = (addr&0x7FFF)>>13;
        // $8000 maps to 0, $A000 to 1, $C000 to 2 and $E000 to 3.
        regs[reg]=bits;	// RegNum = A14-A13
        write_count=0;
        bits=0;
        int offs = 0;
        switch(reg){
            case 0:
                // With bit 1 set, bit 0 chooses horizontal or vertical; otherwise all four
                // nametables use the single table chosen by bit 0.
                if((regs[0]&2)!=0) {
                	if((regs[0]&1)!=0)
                        set_mirroring(NESCore.MIRROR_HORIZ);
                    else
                        set_mirroring(NESCore.MIRROR_VERT);
                }
                else{
                    if (((regs[0])&1)!=0)
                        set_mirroring(1,1,1,1);
                    else
                        set_mirroring(0,0,0,0);
                }
                break;
            case 1:
                int nn = regs[1];
                if(MMC1_Size==MMC1_1024K){
                    // In 4k CHR mode, a 1024K ROM takes its block base from the bit-4 values of
                    // regs[1] and regs[2], but only on the second such write.
                    if((regs[0]&0x10)!=0){
                        if(MMC1_swap!=0){
                            MMC1_256K_base = (regs[1]&0x10)>>4;
                            if((regs[0]&8)!=0) MMC1_256K_base |= (regs[2]&0x10)>>3;
                            MMC1_set_CPU_banks();
                            MMC1_swap=0;
                        }else{
                            MMC1_swap=1;
                        }
                    }else {
                        // In 8k CHR mode, bit 4 picks either block 0 or block 3.
                        MMC1_256K_base = ((regs[1]&0x10)!=0)? 3 : 0;
                        MMC1_set_CPU_banks();
                    }
                }else if(MMC1_Size==MMC1_512K && num_1k_VROM_banks==0){
                    MMC1_256K_base = (regs[1]&0x10)>>4;
                    MMC1_set_CPU_banks();
                }else if(num_1k_VROM_banks!=0){
                    // 4k mode maps four 1k pages starting at nn*4 into banks 0-3; 8k mode maps
                    // eight pages from nn*4, e.g. nn=2 gives pages 8-15.
                    if((regs[0]&0x10)!=0){
                        offs = (nn<<2);
                        set_PPU_bank0(offs+0);
                        set_PPU_bank1(offs+1);
                        set_PPU_bank2(offs+2);
                        set_PPU_bank3(offs+3);
                    }else{
                        offs = (nn<<2);
                        set_PPU_banks(offs+0,offs+1,offs+2,offs+3,offs+4,offs+5,offs+6,offs+7);
                    }
                }else{
                    // Without VROM only 4k mode switches VRAM banks 0-3; 8k mode leaves them.
                    if((regs[0]&0x10)!=0){
                        offs = (nn<<2);
                        set_VRAM_bank(0,offs+0);
                        set_VRAM_bank(1,offs+1);
                        set_VRAM_bank(2,offs+2);
                        set_VRAM_bank(3,offs+3);
                    }
                }
                break;
            case 2:
                int nn2 = regs[2];
                // Same alternating base update as register 1, here gated by the PRG size bit.
                if(MMC1_Size==MMC1_1024K && (regs[0]&0x08)!=0){
                    if(MMC1_swap!=0){
                        MMC1_256K_base = (regs[1]&0x10)>>4;
                        MMC1_256K_base |= (regs[2]&0x10)>>3;
                        MMC1_set_CPU_banks();
                        MMC1_swap=0;
                    }else MMC1_swap=1;
                }
                // Upper PPU banks 4-7 change only in 4k CHR mode, using VRAM when there is no
                // VROM.
                if(num_1k_VROM_banks==0 && (regs[0]&0x10)!=0){ // VRAM
                    offs = (nn2<<2);
                    set_VRAM_bank(4,offs+0);
                    set_VRAM_bank(5,offs+1);
                    set_VRAM_bank(6,offs+2);
                    set_VRAM_bank(7,offs+3);
                }else if((regs[0]&0x10)!=0){
                    offs = (nn2<<2);
                    set_PPU_bank4(offs+0);
                    set_PPU_bank5(offs+1);
                    set_PPU_bank6(offs+2);
                    set_PPU_bank7(offs+3);
                }
                break;
            case 3:
                int nn3 = regs[3];
                // Bit 3 set means 16k switching; each register value selects a pair of 8k pages.
                if((regs[0]&0x08)!=0){
                    offs = (nn3<<1); // 16k CPU bank
                    // Bit 2 set switches $8000 and fixes $C000 to the high pages; clear switches
                    // $C000 with $8000 fixed to pages 0 and 1, on small ROMs only.
                    if((regs[0]&0x04)!=0){
                        MMC1_bank1 = offs;
                        MMC1_bank2 = offs+1;
                        MMC1_bank3 = MMC1_HI1;
                        MMC1_bank4 = MMC1_HI2;
                    }else{
                        if(MMC1_Size==MMC1_SMALL){
                            MMC1_bank1 = 0;
                            MMC1_bank2 = 1;
                            MMC1_bank3 = offs;
                            MMC1_bank4 = offs+1;
                        }
                    }
                }else{ // 32k CPU bank
                    // 32k mode: value 3 gives pages 6,7,8,9 on small ROMs; larger ROMs change only
                    // the lower two pages.
                    offs = (nn3<<1);
                    MMC1_bank1 = offs;
                    MMC1_bank2 = offs+1;
                    if(MMC1_Size==MMC1_SMALL){
                        MMC1_bank3 = offs+2;
                        MMC1_bank4 = offs+3;
                    }
                }
                MMC1_set_CPU_banks();
                break;
        }
    }
}
