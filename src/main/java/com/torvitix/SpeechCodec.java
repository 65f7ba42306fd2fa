/*
 * Fixed-point long-term prediction over 40-sample sub-frames. searchPitch finds the lag from 40 to
 * 120 where the history best correlates with the sub-frame and picks a gain index from 0 to 3.
 * filterExcitation then subtracts the gain-scaled lagged history from the input to leave a
 * residual; analyze runs the two in that order, with results at lags[index] and gains[index].
 * decodeFrame adds the prediction back into the FrameState history. History is read up to 120
 * samples before each offset, so every offset passed in must be at least 120.
 */
package com.torvitix;

public class SpeechCodec {

  private final int product(int index, short[] a, short[] b, int bIndex) {
    return a[index] * b[bIndex];
  }

  /**
   * Searches the history for the best long-term predictor lag and gain.
   *
   * @param speechSample A sample taken from the speech data.
   * @param speechOffset The offset into the speech sample.
   * @param history The history to search in.
   * @param historyOffset The offset into the history.
   * @param gains Receives the gain index.
   * @param lags Receives the lag.
   * @param index The index the results are stored at.
   */
  private final void searchPitch(short[] speechSample, int speechOffset, short[] history, int historyOffset, short[] gains, short[] lags, int index)
      throws IllegalArgumentException {
    // The sub-frame's peak magnitude sets how far samples are shifted down before correlating.
    short maxValue = 0;
    short[] speech_int = new short[40];
    // find the largest magnitude in the sub-frame
    for (int i = 0; i <= 39; i++) {
      short value;
      value = FixedMath.abs(speechSample[speechOffset+i]);
      if (value > maxValue) {
        maxValue = value;
      }
    }
    short scale = 0;
    short normShift = 0;
    if (maxValue != 0) {
      if (maxValue <= 0) {
        throw new IllegalArgumentException(ResourceLookup.valueOf(2, "") + maxValue + ResourceLookup.valueOf(6, ""));
      }
      normShift = FixedMath.norm((int) (maxValue << 16));
    }
    // scale is 6 minus normShift when normShift is at most 6, and 0 otherwise; normShift 2 gives a
    // right shift of 4, and a silent sub-frame keeps normShift 0 and gets scale 6.
    if (normShift <= 6) {
      scale = (short) (6 - normShift);
    }
    if (scale < 0) {
      throw new IllegalArgumentException(ResourceLookup.valueOf(26, "") + scale + ResourceLookup.valueOf(3, ""));
    }
    for (int i = 0; i <= 39; i++) {
      speech_int[i] = FixedMath.shiftRight(speechSample[i+speechOffset], scale);
    }
    int maxCorrelation = 0;
    // Lag starts at 40 with correlation 0, so when no lag gives a positive correlation the result
    // is lag 40 and gain index 0.
    int lag = 40;

    // try every lag from 40 to 120
    for (int candidate = 40; candidate <= 120; candidate++) {
      int correlation = product( 0, speech_int, history, 0-candidate+historyOffset) +
	product( 1, speech_int, history,1-candidate+historyOffset) +
	product( 2, speech_int, history,2-candidate+historyOffset) +
	product( 3, speech_int, history,3-candidate+historyOffset) +
	product( 4, speech_int, history,4-candidate+historyOffset) +
	product( 5, speech_int, history,5-candidate+historyOffset) +
	product( 6, speech_int, history,6-candidate+historyOffset) +
	product( 7, speech_int, history,7-candidate+historyOffset) +
	product( 8, speech_int, history,8-candidate+historyOffset) +
	product( 9, speech_int, history,9-candidate+historyOffset) +
	product(10, speech_int, history,10-candidate+historyOffset) +
	product(11, speech_int, history,11-candidate+historyOffset) +
	product(12, speech_int, history,12-candidate+historyOffset) +
	product(13, speech_int, history,13-candidate+historyOffset) +
	product(14, speech_int, history,14-candidate+historyOffset) +
	product(15, speech_int, history,15-candidate+historyOffset) +
	product(16, speech_int, history,16-candidate+historyOffset) +
	product(17, speech_int, history,17-candidate+historyOffset) +
	product(18, speech_int, history,18-candidate+historyOffset) +
	product(19, speech_int, history,19-candidate+historyOffset) +
	product(20, speech_int, history,20-candidate+historyOffset) +
	product(21, speech_int, history,21-candidate+historyOffset) +
	product(22, speech_int, history,22-candidate+historyOffset) +
	product(23, speech_int, history,23-candidate+historyOffset) +
	product(24, speech_int, history,24-candidate+historyOffset) +
	product(25, speech_int, history,25-candidate+historyOffset) +
	product(26, speech_int, history,26-candidate+historyOffset) +
	product(27, speech_int, history,27-candidate+historyOffset) +
	product(28, speech_int, history,28-candidate+historyOffset) +
	product(29, speech_int, history,29-candidate+historyOffset) +
	product(30, speech_int, history,30-candidate+historyOffset) +
	product(31, speech_int, history,31-candidate+historyOffset) +
	product(32, speech_int, history,32-candidate+historyOffset) +
	product(33, speech_int, history,33-candidate+historyOffset) +
	product(34, speech_int, history,34-candidate+historyOffset) +
	product(35, speech_int, history,35-candidate+historyOffset) +
	product(36, speech_int, history,36-candidate+historyOffset) +
	product(37, speech_int, history,37-candidate+historyOffset) +
	product(38, speech_int, history,38-candidate+historyOffset) +
	product(39, speech_int, history,39-candidate+historyOffset);

      // The strict comparison keeps the smallest lag among equal maxima.
      if (correlation > maxCorrelation) {
        lag = candidate;
        maxCorrelation = correlation;
      }
    }

    lags[index] = (short) lag;
    int doubledCorrelation = maxCorrelation + maxCorrelation;
    if (scale <= 100 && scale >= -100) {
      // cross-correlation at the best lag, undoing the input scaling
      int scaledCorrelation = doubledCorrelation >> (6 - scale);
      if (lag <= 120 && lag >= 40) {
        int energy = 0;

        for (int i = 0; i <= 39; i++) {
          short sample;
          // Each history sample at the chosen lag is shifted down by 3 before squaring, over the
          // same 40 positions as the correlation.
          sample = FixedMath.shiftRight(history[i - lag + historyOffset], 3);
          energy += sample * sample;
        }

	// energy of the history at the best lag
	energy += energy;
        // Index 0 when the correlation is not positive and 3 when it reaches the energy; otherwise
        // both values get the same normalizing shift, and their top 16 bits are compared against
        // scaled breakpoints.
        if (scaledCorrelation <= 0) gains[index] = 0;
        else if (scaledCorrelation >= energy) { /* maximum gain */ gains[index] = 3; }
        else {
          /* pick one of the lower gain levels */
          short shift = FixedMath.norm(energy);
          short scaledR = FixedMath.shiftRight(scaledCorrelation << shift, 16);
          short scaledEnergy = FixedMath.shiftRight(energy << shift, 16);
          int level = 0;
          // The first level whose threshold is not exceeded wins; if the correlation exceeds all
          // three, the loop exits with level 3.
          for (; level <= 2; level++) {
            int threshold = FixedMath.mult(scaledEnergy, CodecConstants.BREAKPOINTS_A[level]);
            if (scaledR <= threshold) {
              break;
            }
          }
          gains[index] = (short) level;
        }
      } else {
        throw new IllegalArgumentException(StringTable.insert("",172) + lag + ResourceLookup.valueOf(1705,""));
      }
    } else {
      throw new IllegalArgumentException(StringTable.insert("",114) + scale + StringTable.insert("",731));
    }
  }

  static void  filterExcitation(short lagDeviation, short lag, short[] speech, short[] excitation, int arrayOffset,  short[] estimate, short[] transmissionPath, int producedSamchIndex) {
    // lagDeviation picks one of four fixed multipliers in increasing order, the last being 32767;
    // a value outside 0 to 3 leaves estimate and transmissionPath unchanged.
    switch(lagDeviation) {
    case 0:
      {
	for(int i =0; i<=39; i++) {
	  estimate[i+producedSamchIndex] =
	    FixedMath.multRound((short) 3277, speech[i-lag+producedSamchIndex]);
	  // Residuals go to transmissionPath positions 5 to 44, so that array needs at least 45
	  // entries; estimate uses the same index space as the lagged input.
	  transmissionPath[i+5] =
	    FixedMath.sub(excitation[i+arrayOffset], estimate[i+producedSamchIndex]);
	}
      }
      break;
    case 1:
      {
        for(int i =0; i<=39; i++) {
	  estimate[i+producedSamchIndex] =
	    FixedMath.multRound((short) 11469, speech[i-lag+producedSamchIndex]);
	  transmissionPath[i+5] =
	    FixedMath.sub(excitation[i+arrayOffset], estimate[i+producedSamchIndex]);
        }
      }
      break;
    case 2:
      {
        for(int i =0; i<=39; i++) {
	  estimate[i+producedSamchIndex] =
	    FixedMath.multRound((short) 21299, speech[i-lag+producedSamchIndex]);
	  transmissionPath[i+5] =
	    FixedMath.sub(excitation[i+arrayOffset], estimate[i+producedSamchIndex]);
        }
      }
      break;
    case 3:
      {
        for(int i =0; i<=39; i++) {
	  estimate[i+producedSamchIndex] =
	    FixedMath.multRound((short) 32767, speech[i-lag+producedSamchIndex]);
	  transmissionPath[i+5] =
	    FixedMath.sub(excitation[i+arrayOffset], estimate[i+producedSamchIndex]);
        }
      }
      break;
    default:
      break;
    }
  }
  /**
   * Decodes one sub-frame by long-term prediction from the history.
   *
   * @param state  The current frame decoder state.
   * @param lag The pitch lag.
   * @param deviation The gain index.
   * @param packet The residual samples.
   * @param packetOffset The offset into the history.
   */
  public void decodeFrame(FrameState state, short lag, short deviation, short packet[],
      int packetOffset)
      throws IllegalArgumentException
  {
    short history[] = state.getHistory();
    // An out-of-range lag falls back to the count kept in the state, and the lag actually used is
    // stored back for the next sub-frame.
    if ((lag < 40) || (lag > 120)) {lag = state.getCount();}
    state.setCount(lag);

    if((lag < 40) || (lag > 120))
      {
	throw new IllegalArgumentException(ResourceLookup.valueOf(51,"") + lag + StringTable.insert("",-62));
      }
    // deviation indexes BREAKPOINTS_B directly and must be a valid index.
    short gain = CodecConstants.BREAKPOINTS_B[deviation];
    if (gain != -32768) {
      for (int i = 0; i <= 39; i++) {
        // Since lag is at least 40 and i at most 39, the read index stays below packetOffset, so
        // the loop reads only samples that existed before this sub-frame.
        short predicted = FixedMath.multRound(gain, (history[i - lag + packetOffset]));
        history[i+packetOffset] = FixedMath.add(packet[i], predicted);
      }
      // Moves the 120 samples from packetOffset-80 through packetOffset+39 down by 40, so the 40
      // new samples end just before packetOffset for the next call; history needs at least
      // packetOffset+40 entries.
      System.arraycopy(history, packetOffset - 80, history, packetOffset - 120, 120);
    }
    else {
      throw new IllegalArgumentException(StringTable.insert("", -50) + gain + ResourceLookup.valueOf(3,"") + "");
    }
    state.setHistory(history);
  }

  public void analyze(short speechSample[], int speechOffset, short[] speech, short[] history, short[] prevProduced, int producedSamchIndex, short[] lags, short[] gains, int index) {
    searchPitch(speechSample, speechOffset, history, producedSamchIndex, gains, lags, index);
    // Arguments go by position: history feeds the lagged prediction, speechSample is the signal
    // being predicted, prevProduced receives the estimate and speech receives the residual.
    filterExcitation(gains[index], lags[index], history, speechSample,speechOffset, prevProduced, speech,  producedSamchIndex);
  }

}
