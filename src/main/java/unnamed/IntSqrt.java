/*
 * Computes a rounded integer square root of a non-negative int without floating point. isqrt first
 * picks a range by comparing x with powers of two. It then shifts x down so the table index lands
 * in 64..255 (or uses x directly below 256) and scales the entry back up as a first guess. For
 * large x it applies one or two Newton steps, and refine then moves the guess by at most one to
 * the nearest root. abs is a separate helper that shares nothing with the rest.
 */
package unnamed;

// Integer square root based on a lookup table
public final class IntSqrt
{

    /**
     * Filled once by the static block, and entry 0 stays 0. For perfect-square indexes the entries
     * are sixteen times the root (1 gives 16, 4 gives 32, 16 gives 64, 64 gives 128), which is why
     * the callers rescale each entry by a shift.
     */
    private static int sqrtTable[] = new int[256];


    static
    {
        sqrtTable[1] = 1 << 4;
        sqrtTable[2] = 22;
        sqrtTable[3] = 27;
        sqrtTable[4] = 32;
        sqrtTable[5] = 35;
        sqrtTable[6] = 39;
        sqrtTable[7] = 42;
        sqrtTable[8] = 45;
        sqrtTable[9] = 48;
        sqrtTable[10] = 50;
        sqrtTable[11] = 53;
        sqrtTable[12] = 55;
        sqrtTable[13] = 57;
        sqrtTable[14] = 59;
        sqrtTable[15] = 61;
        sqrtTable[16] = 64;
        sqrtTable[17] = 65;
        sqrtTable[18] = 67;
        sqrtTable[19] = 69;
        sqrtTable[20] = 71;
        sqrtTable[21] = 73;
        sqrtTable[22] = 75;
        sqrtTable[23] = 76;
        sqrtTable[24] = 78;
        sqrtTable[25] = 80;
        sqrtTable[26] = 81;
        sqrtTable[27] = 83;
        sqrtTable[28] = 84;
        sqrtTable[29] = 86;
        sqrtTable[30] = 87;
        sqrtTable[31] = 89;
        sqrtTable[32] = 90;
        sqrtTable[33] = 91;
        sqrtTable[34] = 93;
        sqrtTable[35] = 94;
        sqrtTable[36] = 96;
        sqrtTable[37] = 97;
        sqrtTable[38] = 98;
        sqrtTable[39] = 99;
        sqrtTable[40] = 101;
        sqrtTable[41] = 102;
        sqrtTable[42] = 103;
        sqrtTable[43] = 104;
        sqrtTable[44] = 106;
        sqrtTable[45] = 107;
        sqrtTable[46] = 108;
        sqrtTable[47] = 109;
        sqrtTable[48] = 110;
        sqrtTable[49] = 112;
        sqrtTable[50] = 113;
        sqrtTable[51] = 114;
        sqrtTable[52] = 115;
        sqrtTable[53] = 116;
        sqrtTable[54] = 117;
        sqrtTable[55] = 118;
        sqrtTable[56] = 119;
        sqrtTable[57] = 120;
        sqrtTable[58] = 121;
        sqrtTable[59] = 122;
        sqrtTable[60] = 123;
        sqrtTable[61] = 124;
        sqrtTable[62] = 125;
        sqrtTable[63] = 126;
        sqrtTable[64] = 128;
        sqrtTable[65] = 128;
        sqrtTable[66] = 129;
        sqrtTable[67] = 130;
        sqrtTable[68] = 131;
        sqrtTable[69] = 132;
        sqrtTable[70] = 133;
        sqrtTable[71] = 134;
        sqrtTable[72] = 135;
        sqrtTable[73] = 136;
        sqrtTable[74] = 137;
        sqrtTable[75] = 138;
        sqrtTable[76] = 139;
        sqrtTable[77] = 140;
        sqrtTable[78] = 141;
        sqrtTable[79] = 142;
        sqrtTable[80] = 143;
        sqrtTable[81] = 144;
        sqrtTable[82] = 144;
        sqrtTable[83] = 145;
        sqrtTable[84] = 146;
        sqrtTable[85] = 147;
        sqrtTable[86] = 148;
        sqrtTable[87] = 149;
        sqrtTable[88] = 150;
        sqrtTable[89] = 150;
        sqrtTable[90] = 151;
        sqrtTable[91] = 152;
        sqrtTable[92] = 153;
        sqrtTable[93] = 154;
        sqrtTable[94] = 155;
        sqrtTable[95] = 155;
        sqrtTable[96] = 156;
        sqrtTable[97] = 157;
        sqrtTable[98] = 158;
        sqrtTable[99] = 159;
        sqrtTable[100] = 160;
        sqrtTable[101] = 160;
        sqrtTable[102] = 161;
        sqrtTable[103] = 162;
        sqrtTable[104] = 163;
        sqrtTable[105] = 163;
        sqrtTable[106] = 164;
        sqrtTable[107] = 165;
        sqrtTable[108] = 166;
        sqrtTable[109] = 167;
        sqrtTable[110] = 167;
        sqrtTable[111] = 168;
        sqrtTable[112] = 169;
        sqrtTable[113] = 170;
        sqrtTable[114] = 170;
        sqrtTable[115] = 171;
        sqrtTable[116] = 172;
        sqrtTable[117] = 173;
        sqrtTable[118] = 173;
        sqrtTable[119] = 174;
        sqrtTable[120] = 175;
        sqrtTable[121] = 176;
        sqrtTable[122] = 176;
        sqrtTable[123] = 177;
        sqrtTable[124] = 178;
        sqrtTable[125] = 178;
        sqrtTable[126] = 179;
        sqrtTable[127] = 180;
        sqrtTable[128] = 181;
        sqrtTable[129] = 181;
        sqrtTable[130] = 182;
        sqrtTable[131] = 183;
        sqrtTable[132] = 183;
        sqrtTable[133] = 184;
        sqrtTable[134] = 185;
        sqrtTable[135] = 185;
        sqrtTable[136] = 186;
        sqrtTable[137] = 187;
        sqrtTable[138] = 187;
        sqrtTable[139] = 188;
        sqrtTable[140] = 189;
        sqrtTable[141] = 189;
        sqrtTable[142] = 190;
        sqrtTable[143] = 191;
        sqrtTable[144] = 192;
        sqrtTable[145] = 192;
        sqrtTable[146] = 193;
        sqrtTable[147] = 193;
        sqrtTable[148] = 194;
        sqrtTable[149] = 195;
        sqrtTable[150] = 195;
        sqrtTable[151] = 196;
        sqrtTable[152] = 197;
        sqrtTable[153] = 197;
        sqrtTable[154] = 198;
        sqrtTable[155] = 199;
        sqrtTable[156] = 199;
        sqrtTable[157] = 200;
        sqrtTable[158] = 201;
        sqrtTable[159] = 201;
        sqrtTable[160] = 202;
        sqrtTable[161] = 203;
        sqrtTable[162] = 203;
        sqrtTable[163] = 204;
        sqrtTable[164] = 204;
        sqrtTable[165] = 205;
        sqrtTable[166] = 206;
        sqrtTable[167] = 206;
        sqrtTable[168] = 207;
        sqrtTable[169] = 208;
        sqrtTable[170] = 208;
        sqrtTable[171] = 209;
        sqrtTable[172] = 209;
        sqrtTable[173] = 210;
        sqrtTable[174] = 211;
        sqrtTable[175] = 211;
        sqrtTable[176] = 212;
        sqrtTable[177] = 212;
        sqrtTable[178] = 213;
        sqrtTable[179] = 214;
        sqrtTable[180] = 214;
        sqrtTable[181] = 215;
        sqrtTable[182] = 215;
        sqrtTable[183] = 216;
        sqrtTable[184] = 217;
        sqrtTable[185] = 217;
        sqrtTable[186] = 218;
        sqrtTable[187] = 218;
        sqrtTable[188] = 219;
        sqrtTable[189] = 219;
        sqrtTable[190] = 220;
        sqrtTable[191] = 221;
        sqrtTable[192] = 221;
        sqrtTable[193] = 222;
        sqrtTable[194] = 222;
        sqrtTable[195] = 223;
        sqrtTable[196] = 224;
        sqrtTable[197] = 224;
        sqrtTable[198] = 225;
        sqrtTable[199] = 225;
        sqrtTable[200] = 226;
        sqrtTable[201] = 226;
        sqrtTable[202] = 227;
        sqrtTable[203] = 227;
        sqrtTable[204] = 228;
        sqrtTable[205] = 229;
        sqrtTable[206] = 229;
        sqrtTable[207] = 230;
        sqrtTable[208] = 230;
        sqrtTable[209] = 231;
        sqrtTable[210] = 231;
        sqrtTable[211] = 232;
        sqrtTable[212] = 232;
        sqrtTable[213] = 233;
        sqrtTable[214] = 234;
        sqrtTable[215] = 234;
        sqrtTable[216] = 235;
        sqrtTable[217] = 235;
        sqrtTable[218] = 236;
        sqrtTable[219] = 236;
        sqrtTable[220] = 237;
        sqrtTable[221] = 237;
        sqrtTable[222] = 238;
        sqrtTable[223] = 238;
        sqrtTable[224] = 239;
        sqrtTable[225] = 240;
        sqrtTable[226] = 240;
        sqrtTable[227] = 241;
        sqrtTable[228] = 241;
        sqrtTable[229] = 242;
        sqrtTable[230] = 242;
        sqrtTable[231] = 243;
        sqrtTable[232] = 243;
        sqrtTable[233] = 244;
        sqrtTable[234] = 244;
        sqrtTable[235] = 245;
        sqrtTable[236] = 245;
        sqrtTable[237] = 246;
        sqrtTable[238] = 246;
        sqrtTable[239] = 247;
        sqrtTable[240] = 247;
        sqrtTable[241] = 248;
        sqrtTable[242] = 248;
        sqrtTable[243] = 249;
        sqrtTable[244] = 249;
        sqrtTable[245] = 250;
        sqrtTable[246] = 250;
        sqrtTable[247] = 251;
        sqrtTable[248] = 251;
        sqrtTable[249] = 252;
        sqrtTable[250] = 252;
        sqrtTable[251] = 253;
        sqrtTable[252] = 253;
        sqrtTable[253] = 254;
        sqrtTable[254] = 254;
        sqrtTable[255] = 255;
    }


    /**
     * Returns i for positive values and -i otherwise; for Integer.MIN_VALUE the negation wraps, so
     * the result stays negative.
     */
    public static int abs( int i )
    {
        return i > 0 ? i : -i;
    }


    /**
     * Returns the integer nearest the square root, not its floor, so isqrt(15) is 4. A negative x
     * falls through every branch to the throw.
     */
    public static int isqrt( int x )
    {
        int t = 0;

        // Each branch shifts x right by an even amount 2k, chosen so that the index x >> 2k lies
        // in 64..255. The root of x is then about the root of the index times 2^k, and shifting
        // the entry by k - 4 undoes the table's factor of sixteen.
        if ( x >= 1 << 16 )
        {

            if ( x >= 1 << 24 )
            {
                if ( x >= 1 << 28 )
                {
                    if ( x >= 1 << 30 )
                    {
                        t = sqrtTable[x >> 24] << 8;
                    } else
                    {
                        t = sqrtTable[x >> 22] << 7;
                    }
                } else if ( x >= 1 << 26 )
                {
                    t = sqrtTable[x >> 20] << 6;
                } else
                {
                    t = sqrtTable[x >> 18] << 5;
                }
                // This is a Newton step (t + x / t) / 2, with 1 added so the halving rounds up;
                // two steps are taken here before refine. On this path t is at least 128 << 5 =
                // 4096, so the division never divides by zero.
                t = ( t + 1 + ( x / t ) ) >> 1;
                t = ( t + 1 + ( x / t ) ) >> 1;

                return refine( x, t );
            } else
            {
                // Example x = 1 << 20: the index is x >> 14 = 64, and entry 128 << 3 gives 1024.
                // The Newton step (1024 + 1 + 1024) >> 1 keeps 1024, and refine returns it because
                // 1024 * 1024 equals x.
                if ( x >= 1 << 20 )
                {
                    if ( x >= 1 << 22 )
                    {
                        t = sqrtTable[x >> 16] << 4;
                    } else
                    {
                        t = sqrtTable[x >> 14] << 3;
                    }
                } else if ( x >= 1 << 18 )
                {
                    t = sqrtTable[x >> 12] << 2;
                } else
                {
                    t = sqrtTable[x >> 10] << 1;
                }
                // Below 2^24 the table entry is shifted left by at most 4, and a single Newton
                // step is taken.
                t = ( t + 1 + ( x / t ) ) >> 1;

                return refine( x, t );
            }
        } else if ( x >= 1 << 8 )
        {

            // From 256 to 65535 the entry is shifted right instead, 1 is added, and no Newton step
            // is taken. Example x = 1000: the entry at 250 is 252, 252 >> 3 is 31, plus 1 gives
            // 32, and refine keeps 32 because 1024 is nearer to 1000 than 961 is.
            if ( x >= 1 << 12 )
            {
                if ( x >= 1 << 14 )
                {
                    t = sqrtTable[x >> 8] + 1;
                } else
                {
                    t = ( sqrtTable[x >> 6] >> 1 ) + 1;
                }
            } else if ( x >= 1 << 10 )
            {
                t = ( sqrtTable[x >> 4] >> 2 ) + 1;
            } else
            {
                t = ( sqrtTable[x >> 2] >> 3 ) + 1;
            }

            return refine( x, t );
        } else if ( x >= 0 )
        {
            // Here the table is indexed by x directly. x = 0 gives 0, and refine keeps 0; x = 200
            // gives 226 >> 4 = 14, and refine keeps 14 because 196 is the closest square.
            return refine( x, sqrtTable[x] >> 4 );
        }

        throw new ArithmeticException( "Bad Input" );
    }


    // Picks the closest of t - 1, t and t + 1
    private static int refine( int x, int t )
    {
        int devBelow, devAbove, dev, i;

        // dev is |t^2 - x|, devBelow is |(t-1)^2 - x| and devAbove is |(t+1)^2 - x|; the result is
        // whichever of the three is closest. The embedded assignment leaves i = 2t, so the later
        // lines reuse it.
        i = t * t;
        if ( ( dev = i - x ) < 0 )
        {
            dev = -dev;
        }
        // Example: x = 10, t = 3. Then dev is 1, devBelow is |10 - 9 + 6 - 1| = 6, and devAbove is
        // 6 + 1 + 9 - 10 = 6, so t stays at 3.
        if ( ( devBelow = x - i + ( i = t << 1 ) - 1 ) < 0 )
        {
            devBelow = -devBelow;
        }
        // devAbove is never made positive. It is only compared, and a negative value is taken as the
        // smaller one.
        devAbove = i + 1 + t * t - x;

        // When t - 1 is closer than t, t + 1 is still chosen if devAbove is below devBelow, and
        // otherwise t steps down. When t is at least as close as t - 1, it moves up only if t + 1
        // is strictly closer, so ties keep t.
        if ( dev > devBelow )
        {
            // Example x = 10, t = 4: dev is 6, devBelow is 1 and devAbove is 15, so t drops to 3.
            if ( devBelow > devAbove )       t++;
            else                --t;
        } else
        {
            // Example x = 15, t = 3: dev is 6, devBelow is 11 and devAbove is 1, so this branch
            // raises t to 4.
            if ( dev > devAbove )       t++;
        }

        // t has moved by at most one, so the guess passed in must already be within one of the
        // nearest root for the result to be that root.
        return t;
    }
}
