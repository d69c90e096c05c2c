/**
 * Emulates a four-channel sound unit by keeping register-driven channel state and handing it to a
 * PSGi once per frame. writeReg decodes byte writes at addresses 0x4000 to 0x4015 into per-channel
 * fields; its high-byte writes also reload length counters and reset envelope or sweep timers.
 * doFrame steps sweeps, length counters, envelopes and the triangle linear counter, then sends
 * frequency, tone bank and volume for each channel to the PSGi and calls its doFrame. readReg
 * reports which length counters are still running, and init zeroes every register through
 * writeReg.
 */
class NESApu {
	private static final int CH_PWG1 = 0;
	private static final int CH_PWG2 = 1;
	private static final int CH_TWG = 2;
	private static final int CH_NWG = 3;

	private static final int BITFLAG_SET = 1;
	private static final int BITFLAG_CLEAR = 0;

	private static final int PWG_BASEFREQ = 111875;
	private static final int TWG_BASEFREQ = 55938;

	/**
	 * Indexed by the 2-bit duty field from 0x4000/0x4004, so duty values 1 and 3 select the same
	 * tone bank.
	 */
	private static final int[] PWG_BANKNUM = new int[] { 0, 1, 2, 1 };
	private static final int TWG_BANKNUM = 3;
	private static final int[] NWG_BANKNUM = new int[] { 4, 4 };

	/**
	 * Indexed by a channel's DAC level: 0..15 for the square and noise channels, whose level is a
	 * 4-bit envelope value, and 0..1 for the triangle.
	 */
	private static final int[] PWG_VOL = new int[] { 0, 7, 10, 14, 19, 22, 25, 28, 32, 34, 36, 38, 40, 42, 44, 46 };
	private static final int[] TWG_VOL = new int[] { 0, 40 };
	private static final int[] NWG_VOL = new int[] { 0, 5, 7, 9, 11, 13, 15, 17, 19, 21, 23, 25, 27, 29, 31, 33 };

	/**
	 * Indexed by the 4-bit noise period field and sent to the PSGi directly as the noise
	 * frequency, so every index from 7 up gives the same value.
	 */
	private static final int[] NWG_NOTENUMTABLE = new int[] { 3, 8, 12, 17, 20, 24, 29, 34, 34, 34, 34, 34, 34, 34, 34,
			34 };
	/**
	 * Indexed by the 5-bit field in bits 3-7 of a high-byte write; the entry is how many doFrame
	 * calls the channel sounds, e.g. writing 0x08 to 0x4003 selects index 1, which gives 127
	 * frames.
	 */
	private static final int[] lengthCounterValueTable = new int[] { 5, 127, 10, 1, 20, 2, 40, 3, 80, 4, 30, 5, 7, 6, 14,
			7, 6, 8, 12, 9, 24, 10, 48, 11, 96, 12, 36, 13, 8, 14, 16, 15 };

	// Square WG 1
	private int pwg1_dutyCycle;
	private int pwg1_disableLengthCounter;
	private int pwg1_disableEnvelope;
	private int pwg1_envelopeCycle;
	private int pwg1_enableSweep;
	private int pwg1_sweepCycle;
	private int pwg1_sweepModeNegative;
	private int pwg1_sweepShiftval;
	/**
	 * 11-bit period assembled from two writes: bits 0-7 from 0x4002 and bits 8-10 from bits 0-2 of
	 * 0x4003, so it ranges 0..2047.
	 */
	private int pwg1_deviderClock;
	private int pwg1_lengthCounterIndex;

	// Square WG 2
	private int pwg2_dutyCycle;
	private int pwg2_disableLengthCounter;
	private int pwg2_disableEnvelope;
	private int pwg2_envelopeCycle;
	private int pwg2_enableSweep;
	private int pwg2_sweepCycle;
	private int pwg2_sweepModeNegative;
	private int pwg2_sweepShiftval;
	private int pwg2_deviderClock;
	private int pwg2_lengthCounterIndex;

	// Triangle WG
	private int twg_disableLengthCounter;
	private int twg_valueOfLinearCounter;
	private int twg_deviderClock;
	private int twg_lengthCounterIndex;

	// Noise WG
	private int nwg_disableLengthCounter;
	private int nwg_disableEnvelope;
	private int nwg_envelopeCycle;
	private int nwg_generationMode;
	private int nwg_deviderClockIndex;
	private int nwg_lengthCounterIndex;

	// Channel enable
	private int pwg1_enable;
	private int pwg2_enable;
	private int twg_enable;
	private int nwg_enable;

	// Internal counter
	private int pwg1_lengthCounter;
	private int pwg1_envelopeTimer;
	private int pwg1_envelopeCounter;
	private int pwg1_sweepTimer;

	private int pwg2_lengthCounter;
	private int pwg2_envelopeTimer;
	private int pwg2_envelopeCounter;
	private int pwg2_sweepTimer;

	private int twg_lengthCounter;
	private int twg_linearCounter;
	private int twg_reloadLinearCounter;

	private int nwg_lengthCounter;
	private int nwg_envelopeTimer;
	private int nwg_envelopeCounter;

	// DAC output
	private int pwg1_dacOutput;
	private int pwg2_dacOutput;
	private int twg_dacOutput;
	private int nwg_dacOutput;

	private PSGi psgi;

	/**
	 * The triangle tone bank and the noise mode are set only here, because writeReg never changes
	 * them; the noise bank uses index 0, the field's default.
	 */
	NESApu(PSGi psgi) {
		this.psgi = psgi;
		this.psgi.setChTone(CH_TWG, TWG_BANKNUM);
		this.psgi.setChTone(CH_NWG, NWG_BANKNUM[nwg_deviderClockIndex]);
		this.psgi.setChNoiseMode(CH_NWG, true);
	}

	void doFrame() {
		// square 'wave generator' 1
		if (pwg1_enableSweep == BITFLAG_SET && pwg1_sweepShiftval > 0 && pwg1_lengthCounter > 0) {
			// The timer gains 2 per frame and takes one sweep step per sweepCycle+1, so cycle 0
			// gives two steps per frame and cycle 3 gives one step every second frame.
			pwg1_sweepTimer += 2;
			while (pwg1_sweepTimer / (pwg1_sweepCycle + 1) > 0) {
				if (pwg1_sweepModeNegative == BITFLAG_SET) {
					// Subtracting shortens the period and raises the pitch, e.g. period 400 with
					// shift 2 becomes 400 - 100 = 300.
					pwg1_deviderClock -= (pwg1_deviderClock >> pwg1_sweepShiftval);
				} else {
					pwg1_deviderClock += (pwg1_deviderClock >> pwg1_sweepShiftval);
				}
				pwg1_sweepTimer -= (pwg1_sweepCycle + 1);
				// Clamps the period to 8..2047 and silences the channel once a sweep reaches
				// either bound.
				if (pwg1_deviderClock <= 8) {
					pwg1_deviderClock = 8;
					pwg1_lengthCounter = 0;
				}
				if (pwg1_deviderClock >= 2048 - 1) {
					pwg1_deviderClock = 2048 - 1;
					pwg1_lengthCounter = 0;
				}
			}
		}
		// Bit 5 of 0x4000 halts the count; otherwise the channel goes silent after the number of
		// frames loaded from lengthCounterValueTable.
		if (pwg1_disableLengthCounter == BITFLAG_CLEAR && pwg1_lengthCounter > 0) {
			pwg1_lengthCounter--;
		}
		if (pwg1_lengthCounter == 0) {
			pwg1_dacOutput = 0;
		} else {
			if (pwg1_disableEnvelope == BITFLAG_SET) {
				// Constant-volume mode uses the 4-bit envelopeCycle directly as the output level.
				pwg1_dacOutput = pwg1_envelopeCycle;
			} else {
				// The timer gains 4 per frame and takes one decay step per envelopeCycle+1, so
				// cycle 0 gives four steps per frame and cycle 15 gives one step every four
				// frames.
				pwg1_envelopeTimer += 2 * 2;
				while (pwg1_envelopeTimer / (pwg1_envelopeCycle + 1) > 0) {
					pwg1_envelopeCounter -= 1;
					// Bit 5 also sets looping: with it set the level wraps from 0 back to 15,
					// otherwise it stays at 0.
					if (pwg1_envelopeCounter < 0) {
						if (pwg1_disableLengthCounter == BITFLAG_SET) {
							pwg1_envelopeCounter = 15;
						} else {
							pwg1_envelopeCounter = 0;
						}
					}
					pwg1_envelopeTimer -= (pwg1_envelopeCycle + 1);
				}
				pwg1_dacOutput = pwg1_envelopeCounter;
			}
		}

		// square 'wave generator' 2
		if (pwg2_enableSweep == BITFLAG_SET && pwg2_sweepShiftval > 0 && pwg2_lengthCounter > 0) {
			pwg2_sweepTimer += 2;
			while (pwg2_sweepTimer / (pwg2_sweepCycle + 1) > 0) {
				if (pwg2_sweepModeNegative == BITFLAG_SET) {
					pwg2_deviderClock -= (pwg2_deviderClock >> pwg2_sweepShiftval) - 1;
				} else {
					pwg2_deviderClock += (pwg2_deviderClock >> pwg2_sweepShiftval);
				}
				pwg2_sweepTimer -= (pwg2_sweepCycle + 1);
				if (pwg2_deviderClock <= 8) {
					pwg2_deviderClock = 8;
					pwg2_lengthCounter = 0;
				}
				if (pwg2_deviderClock >= 2048 - 1) {
					pwg2_deviderClock = 2048 - 1;
					pwg2_lengthCounter = 0;
				}
			}
		}
		// Channel 2's length counter and envelope use the same steps as channel 1's, on its own
		// fields.
		if (pwg2_disableLengthCounter == BITFLAG_CLEAR && pwg2_lengthCounter > 0) {
			pwg2_lengthCounter--;
		}
		if (pwg2_lengthCounter == 0) {
			pwg2_dacOutput = 0;
		} else {
			if (pwg2_disableEnvelope == BITFLAG_SET) {
				pwg2_dacOutput = pwg2_envelopeCycle;
			} else {
				pwg2_envelopeTimer += 2 * 2;
				while (pwg2_envelopeTimer / (pwg2_envelopeCycle + 1) > 0) {
					pwg2_envelopeCounter -= 1;
					if (pwg2_envelopeCounter < 0) {
						if (pwg2_disableLengthCounter == BITFLAG_SET) {
							pwg2_envelopeCounter = 15;
						} else {
							pwg2_envelopeCounter = 0;
						}
					}
					pwg2_envelopeTimer -= (pwg2_envelopeCycle + 1);
				}
				pwg2_dacOutput = pwg2_envelopeCounter;
			}
		}

		// 'Triangle wave generator'
		if (twg_reloadLinearCounter == BITFLAG_SET) {
			// A reload sets the counter to a quarter of the 7-bit value, rounded up, e.g. 10 gives
			// 13 / 4 = 3 frames.
			twg_linearCounter = (twg_valueOfLinearCounter + 3) / 4;
		} else if (twg_linearCounter > 0) {
			twg_linearCounter -= 1;
		}
		// With the control bit clear, the reload flag is dropped after one frame; with it set, the
		// linear counter is reloaded every frame and never runs down.
		if (twg_disableLengthCounter == BITFLAG_CLEAR) {
			if (twg_lengthCounter > 0)
				twg_lengthCounter -= 1;
			twg_reloadLinearCounter = BITFLAG_CLEAR;
		}
		// The triangle has only on and off levels, and it sounds only while both counters are
		// nonzero.
		if (twg_lengthCounter > 0 && twg_linearCounter > 0) {
			twg_dacOutput = 1;
		} else {
			twg_dacOutput = 0;
		}

		// 'Noise wave generator'
		if (nwg_disableLengthCounter == BITFLAG_CLEAR && nwg_lengthCounter > 0) {
			nwg_lengthCounter--;
		}
		if (nwg_lengthCounter == 0) {
			nwg_dacOutput = 0;
		} else {
			if (nwg_disableEnvelope == BITFLAG_SET) {
				nwg_dacOutput = nwg_envelopeCycle;
			} else {
				nwg_envelopeTimer += 2 * 2;
				while (nwg_envelopeTimer / (nwg_envelopeCycle + 1) > 0) {
					nwg_envelopeCounter -= 1;
					if (nwg_envelopeCounter < 0) {
						if (nwg_disableLengthCounter == BITFLAG_SET) {
							nwg_envelopeCounter = 15;
						} else {
							nwg_envelopeCounter = 0;
						}
					}
					nwg_envelopeTimer -= (nwg_envelopeCycle + 1);
				}
				nwg_dacOutput = nwg_envelopeCounter;
			}
		}

		// サウンドチップへの反映
		this.psgi.setChFreq(CH_PWG1, (PWG_BASEFREQ / (pwg1_deviderClock + 1)));
		this.psgi.setChFreq(CH_PWG2, (PWG_BASEFREQ / (pwg2_deviderClock + 1)));
		this.psgi.setChFreq(CH_TWG, (TWG_BASEFREQ / (twg_deviderClock + 1)));
		this.psgi.setChFreq(CH_NWG, (NWG_NOTENUMTABLE[nwg_deviderClockIndex]));

		// Tone banks are sent every frame, so a duty write takes effect on the next doFrame.
		this.psgi.setChTone(CH_PWG1, (PWG_BANKNUM[pwg1_dutyCycle]));
		this.psgi.setChTone(CH_PWG2, (PWG_BANKNUM[pwg2_dutyCycle]));

		this.psgi.setChVolume(CH_PWG1, (PWG_VOL[pwg1_dacOutput]));
		this.psgi.setChVolume(CH_PWG2, (PWG_VOL[pwg2_dacOutput]));
		this.psgi.setChVolume(CH_TWG, (TWG_VOL[twg_dacOutput]));
		this.psgi.setChVolume(CH_NWG, (NWG_VOL[nwg_dacOutput]));

		this.psgi.doFrame();
	}

	/**
	 * Only the listed addresses change state; any other address is ignored, and each field is
	 * masked out of the value.
	 */
	void writeReg(int address, int value) {
		switch (address) {
		case 0x4000: // 00xxxxxx DDCEEEEE // d:duty c:length e:envelope
			pwg1_dutyCycle = (value >> 6) & 0x03;
			pwg1_disableLengthCounter = (value >> 5) & 0x01;
			pwg1_disableEnvelope = (value >> 4) & 0x01;
			pwg1_envelopeCycle = value & 0x0F;
			break;
		case 0x4001: // 00xxxxxx EPPPNSSS
			pwg1_enableSweep = (value >> 7) & 0x01;
			pwg1_sweepCycle = (value >> 4) & 0x07;
			pwg1_sweepModeNegative = (value >> 3) & 0x01;
			pwg1_sweepShiftval = value & 0x07;
			break;
		case 0x4002: // 00xxxxxx LLLLLLLL
			// Keeps bits 8-10 from the last high-byte write and replaces only bits 0-7.
			pwg1_deviderClock &= 0xFF00;
			pwg1_deviderClock |= value & 0x00FF;
			break;
		case 0x4003: // 00xxxxxx LLLLLHHH
			pwg1_lengthCounterIndex = (value >> 3) & 0x1F;
			pwg1_deviderClock &= 0x00FF;
			pwg1_deviderClock |= (value & 0x07) << 8;
			// Restarts the sweep and envelope timers and restarts the envelope at level 15. The
			// length counter is loaded only while the channel is enabled through 0x4015; otherwise
			// it stays 0 and the channel stays silent.
			pwg1_sweepTimer = 0;
			pwg1_envelopeTimer = 0;
			pwg1_envelopeCounter = 15;
			if (pwg1_enable == BITFLAG_SET) {
				pwg1_lengthCounter = lengthCounterValueTable[pwg1_lengthCounterIndex];
			}
			break;
		case 0x4004: // SOWG - レジスタの意味は0x4000とほぼ同じ。
			pwg2_dutyCycle = (value >> 6) & 0x03;
			pwg2_disableLengthCounter = (value >> 5) & 0x01;
			pwg2_disableEnvelope = (value >> 4) & 0x01;
			pwg2_envelopeCycle = value & 0x0F;
			break;
		case 0x4005:
			pwg2_enableSweep = (value >> 7) & 0x01;
			pwg2_sweepCycle = (value >> 4) & 0x07;
			pwg2_sweepModeNegative = (value >> 3) & 0x01;
			pwg2_sweepShiftval = value & 0x07;
			break;
		case 0x4006:
			pwg2_deviderClock &= 0xFF00;
			pwg2_deviderClock |= value & 0x00FF;
			break;
		case 0x4007:
			pwg2_lengthCounterIndex = (value >> 3) & 0x1F;
			pwg2_deviderClock &= 0x00FF;
			pwg2_deviderClock |= (value & 0x07) << 8;
			pwg2_sweepTimer = 0;
			pwg2_envelopeTimer = 0;
			pwg2_envelopeCounter = 15;
			if (pwg2_enable == BITFLAG_SET) {
				pwg2_lengthCounter = lengthCounterValueTable[pwg2_lengthCounterIndex];
			}
			break;
		case 0x4008:
			twg_disableLengthCounter = (value >> 7) & 0x01;
			twg_valueOfLinearCounter = value & 0x7F;
			break;
		case 0x400A:
			twg_deviderClock &= 0xFF00;
			twg_deviderClock |= value & 0x00FF;
			break;
		case 0x400B:
			twg_lengthCounterIndex = (value >> 3) & 0x1F;
			twg_deviderClock &= 0x00FF;
			twg_deviderClock |= (value & 0x07) << 8;
			// Sets the flag that makes the next doFrame reload the linear counter.
			twg_reloadLinearCounter = BITFLAG_SET;
			if (twg_enable == BITFLAG_SET) {
				twg_lengthCounter = lengthCounterValueTable[twg_lengthCounterIndex];
			}
			break;
		case 0x400C: // --lexxxx
			nwg_disableLengthCounter = (value >> 5) & 0x01;
			nwg_disableEnvelope = (value >> 4) & 0x01;
			nwg_envelopeCycle = value & 0x0F;
			break;
		case 0x400E: // mxxxdddd m:mode d:cycle number
			nwg_generationMode = (value >> 7) & 0x01;
			nwg_deviderClockIndex = value & 0x0F;
			break;
		case 0x400F: // lllll..
			nwg_lengthCounterIndex = (value >> 3) & 0x1F;
			nwg_envelopeTimer = 0;
			nwg_envelopeCounter = 15;
			if (nwg_enable == BITFLAG_SET) {
				nwg_lengthCounter = lengthCounterValueTable[nwg_lengthCounterIndex];
			}
			break;
		// Bits 0-3 enable channel 1, channel 2, the triangle and the noise channel. Clearing a bit
		// zeroes that channel's length counter at once. Setting a bit loads nothing; the counter
		// is loaded at the channel's next high-byte write.
		case 0x4015:
			pwg1_enable = (value >> 0) & 0x01;
			pwg2_enable = (value >> 1) & 0x01;
			twg_enable = (value >> 2) & 0x01;
			nwg_enable = (value >> 3) & 0x01;
			if (pwg1_enable == BITFLAG_CLEAR)
				pwg1_lengthCounter = 0;
			if (pwg2_enable == BITFLAG_CLEAR)
				pwg2_lengthCounter = 0;
			if (twg_enable == BITFLAG_CLEAR)
				twg_lengthCounter = 0;
			if (nwg_enable == BITFLAG_CLEAR)
				nwg_lengthCounter = 0;
			break;
		}
	}

	/**
	 * Returns a 4-bit mask of channels whose length counter is nonzero, e.g. only the triangle and
	 * noise channels running gives 4 + 8 = 12.
	 */
	int readReg() {
		int status = 0;
		if (nwg_lengthCounter != 0) {
			status += 8;
		}
		if (twg_lengthCounter != 0) {
			status += 4;
		}
		if (pwg2_lengthCounter != 0) {
			status += 2;
		}
		if (pwg1_lengthCounter != 0) {
			status += 1;
		}
		return status;
	}

	void init() {
		// Writes 0 to every address from 0x4000 to 0x4015, so the final write to 0x4015 disables
		// all channels and zeroes their length counters.
		for (int address = 0x4000; address <= 0x4015; address++) {
			writeReg(address, 0x00);
		}
	}
}
