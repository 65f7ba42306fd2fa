package com.torvitix;

public class FrameCodec {
    /**
     * Converts one input coefficient into its bank representation.
     *
     * @param s1    input coefficients
     * @param s2    output coefficients
     * @param i     index between 0 and 7
     * @param k0    unused
     * @param k1    fixed-point offset
     * @param k2    fixed-point bias added to the input
     * @param k3    fixed-point scale factor
     */
	public static void filterStep(short[] s1,short[] s2,int i,short k0,short k1,short k2,short k3) {
        short k=FixedMath.mult(k3,FixedMath.sub((short)(FixedMath.add(s1[i],k2)<<10),(short)(k1<<1)));
        s2[i]=FixedMath.add(k,k);
	}
	public static void mixVectorsA(short[] bank,short[] audio,short[] work)
	{
		int i;
		for(i=0;i<8;i++) {
			work[i]=FixedMath.add(FixedMath.shr(bank[i],2),FixedMath.shr(audio[i],2));
			work[i]=FixedMath.add(work[i],FixedMath.shr(bank[i],1));
		}
	}

	/**
	 * Runs the synthesis filter over a block of samples.
	 * <p>
	 * @param codec		codec frame state
	 * @param feed		filter coefficients, 8 values
	 * @param foff		number of samples to process
	 * @param output	input samples
	 * @param toks		filtered samples
	 * @param poff		offset of the first sample
	 */
	public static void synthesize(FrameState codec,short[] feed,int foff,short[] output,int[] toks,int poff) {
		short[] work=codec.getBank();
		short a,r,t,c;

		while(foff!=0) { 
			foff--;
			a=output[poff];
			for(int idx=7;idx>=0;idx--) {
				r=feed[idx];
				c=work[idx];
				// rounded Q15 multiply, saturating -1*-1
				a=FixedMath.sub(a,(short)(r==-32768&&c==-32768?32767:c*r+16384>>15&0xffff));
				t=(short)(r==-32768&&a==-32768?32767:r*a+16384>>15&0xffff);
				work[idx+1]=FixedMath.add(work[idx],t);
			}
			work[0]=a;
			toks[poff]=a;
			poff++;
		}

		codec.setBank(work);
	}
	/**
	 * Encodes one frame, interpolating the coefficients between the
	 * previous and the current bank over four sub-blocks.
	 */
	public void encodeFrame(FrameState state,short[] sigx,short[] f,int[] d) throws ArrayIndexOutOfBoundsException {
		int currentBank,previousBank;
		short[] currentRow,previousRow;
		short[] interpolated=new short[8];
		
		currentBank=state.getLevel();
		previousBank=currentBank^1;
		state.setLevel((short)previousBank); // flip bank level for the next frame

		if(currentBank<0||currentBank>1||previousBank<0||previousBank>1)
			throw new ArrayIndexOutOfBoundsException(R.insert("",104));

		currentRow=state.getTableRow(currentBank);
		previousRow=state.getTableRow(previousBank);
		initWeights(sigx,currentRow);

		mixVectorsA(previousRow,currentRow,interpolated);
		applyCompanding(interpolated);
		synthesize(state,interpolated,13,f,d,0);

		addHalfVectors(previousRow,currentRow,interpolated);
		applyCompanding(interpolated); 
		synthesize(state,interpolated,14,f,d,13);

		mixVectorsB(previousRow,currentRow,interpolated);
		applyCompanding(interpolated);
		synthesize(state,interpolated,13,f,d,27);

		copyVector(currentRow,interpolated);
		applyCompanding(interpolated);
		synthesize(state,interpolated,120,f,d,40);

		state.setTableRow(currentBank,currentRow);
		state.setTableRow(previousBank,previousRow);
	}

    /**
     * <pre>
	 * @param codec	    codec state
	 * @param data	    filter coefficients, 8 values
	 * @param datalen	number of samples to process
	 * @param toks	    samples, filtered in place
	 * @param poff	    offset of the first sample
     */
	private final void synthesizeWithHistory(FrameState codec,short[] data,int datalen,short[] toks,int poff) {
		short[] buf=codec.getScratch();

		short a;
		while(datalen!=0) {
			datalen--;
			a=toks[poff];
			short v=a;
			short p;
			short k;
			for(int j=0;j<8;j++) {
				p=buf[j];
				k=data[j];
				buf[j]=a;
				a=FixedMath.add(p,FixedMath.mult(k,v));
				v=FixedMath.add(v,FixedMath.mult(k,p));
			}
			toks[poff]=v;
			poff++;
		}
		codec.setScratch(buf);
	}
	/**
	 * Decodes one frame using the same sub-block interpolation as the encoder.
	 */
	public void decodeFrame(FrameState state,short[] indata,short[] outdata) throws ArrayIndexOutOfBoundsException {
		short[] interpolated=new short[8];
		int currentBank,previousBank;
		currentBank=state.getLevel();
		previousBank=currentBank^1;
		state.setLevel((short)previousBank); // flip

		if(currentBank<0||currentBank>1||previousBank<0||previousBank>1)
			throw new ArrayIndexOutOfBoundsException(R.insert("",705));
		// fetch bank reference
		short[] currentRow=state.getTableRow(currentBank);
		short[] previousRow=state.getTableRow(previousBank);

		initWeights(indata,currentRow);

	 	mixVectorsA(previousRow,currentRow,interpolated);
		applyCompanding(interpolated);
		synthesizeWithHistory(state,interpolated,13,outdata,0);

		addHalfVectors(previousRow,currentRow,interpolated);
		applyCompanding(interpolated);
		synthesizeWithHistory(state,interpolated,14,outdata,13);

		mixVectorsB(previousRow,currentRow,interpolated);
		applyCompanding(interpolated);
		synthesizeWithHistory(state,interpolated,13,outdata,27);
	 
		copyVector(currentRow,interpolated);
		applyCompanding(interpolated);
		synthesizeWithHistory(state,interpolated,120,outdata,40);
	}
	public static void mixVectorsB(short[] bank,short[] audio,short[] work)
	{
		short u;
		short k;
		short a;
		for(int ij=0;ij<8;ij++) {
			u=audio[ij];
			k=bank[ij];
			a=FixedMath.shr(k,2);
			a=FixedMath.add(a,FixedMath.shr(u,2)); // mix element
			a=FixedMath.add(a,FixedMath.shr(u,1)); // mix halved
			work[ij]=a;
		}
	}
	/**
	 *	Applies a piecewise-linear expansion to the magnitude of
	 *  each element of the working array, keeping its sign.
	 */
	public static void applyCompanding(short[] interpolated) {
		short u;
		for(int i=0;i<8;i++) {
			u=interpolated[i];

			if(u<0)
			{
				if(u==-32768)
					u=32767;
				else
					u=(short)(-u);
				if(u<11059)
					u<<=1;
				else if(u<20070)
					u=(short)(u+11059);
				else {
					u=(short)(u>>2);
					u=FixedMath.add(u,(short)26112);
				}
				u=(short)(-u);
			} else {
				if(u<11059)
					u<<=1;
				else if(u<20070)
					u=(short)(u+11059);
				else {
					u=(short)(u>>2);
					u=FixedMath.add(u,(short)26112);
				}
			}
			interpolated[i]=u;
		}
	}

	/**
	 * Mixes two element vectors with equal halved weights.
	 */
	public static void addHalfVectors(short[] bank,short[] audio,short[] work) {
		short k;
		short u;
		short x;

		for(int g=0;g<8;g++) {
			k=bank[g];
			u=audio[g];
			k=FixedMath.shr(k,1);
			x=FixedMath.shr(u,1);
			k=FixedMath.add(k,x);
			work[g]=k;
		}
	}

	/**
	 * @param from		source vector array, 8 fixed-point values
	 * @param target	destination vector array same size
	 */
	public static void copyVector(short[] from,short[] target) {
		int i;

		for(i=0;i<8;i++) {
			target[i]=from[i];
		}
	}

	public static void initWeights(short[] sigx,short[] f) {
		filterStep(sigx,f,0,(short)0,(short)0,(short)-32,(short)13107);
		filterStep(sigx,f,1,(short)0,(short)0,(short)-32,(short)13107);
		filterStep(sigx,f,2,(short)0,(short)2048,(short)-16,(short)13107);
		filterStep(sigx,f,3,(short)0,(short)-2560,(short)-16,(short)13107);
		filterStep(sigx,f,4,(short)0,(short)94,(short)-8,(short)19223);
		filterStep(sigx,f,5,(short)0,(short)-1792,(short)-8,(short)17476);
		filterStep(sigx,f,6,(short)0,(short)-341,(short)-4,(short)31454);
		filterStep(sigx,f,7,(short)0,(short)-1144,(short)-4,(short)29708);
	}
	
}
