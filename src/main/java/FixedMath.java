import java.util.Random;

/*
    Mini math library designed more for speed than accuracy.
    Uses a fixed point format for intermediate results.
*/

public final class FixedMath
{
    // a fixed point integer has 10 bits of fraction
    public static final int fracBits = 10;

    // sine of the first quarter wave in 256 steps, scaled so that 1.0 == 2^30
 private static final int sineTable[] = {
                     0,
              6588355,
             13176463,
             19764075,
             26350943,
             32936819,
             39521454,
             46104602,
             52686014,
             59265442,
             65842639,
             72417357,
             78989348,
             85558366,
             92124162,
             98686490,
            105245103,
            111799753,
            118350193,
            124896178,
            131437461,
            137973795,
            144504935,
            151030634,
            157550647,
            164064728,
            170572632,
            177074114,
            183568930,
            190056834,
            196537583,
            203010932,
            209476638,
            215934457,
            222384146,
            228825463,
            235258165,
            241682009,
            248096754,
            254502159,
            260897981,
            267283981,
            273659918,
            280025551,
            286380642,
            292724951,
            299058239,
            305380267,
            311690798,
            317989594,
            324276418,
            330551034,
            336813204,
            343062693,
            349299266,
            355522688,
            361732725,
            367929143,
            374111709,
            380280189,
            386434352,
            392573967,
            398698801,
            404808624,
            410903206,
            416982318,
            423045731,
            429093217,
            435124547,
            441139495,
            447137835,
            453119340,
            459083785,
            465030947,
            470960600,
            476872521,
            482766489,
            488642280,
            494499675,
            500338452,
            506158392,
            511959274,
            517740882,
            523502998,
            529245403,
            534967883,
            540670222,
            546352205,
            552013618,
            557654248,
            563273882,
            568872310,
            574449320,
            580004702,
            585538247,
            591049747,
            596538995,
            602005783,
            607449906,
            612871159,
            618269337,
            623644238,
            628995659,
            634323399,
            639627257,
            644907034,
            650162530,
            655393547,
            660599890,
            665781361,
            670937766,
            676068911,
            681174602,
            686254647,
            691308855,
            696337035,
            701338999,
            706314558,
            711263525,
            716185713,
            721080937,
            725949012,
            730789756,
            735602987,
            740388522,
            745146182,
            749875787,
            754577161,
            759250124,
            763894503,
            768510121,
            773096806,
            777654383,
            782182683,
            786681534,
            791150766,
            795590212,
            799999705,
            804379078,
            808728167,
            813046807,
            817334837,
            821592095,
            825818420,
            830013654,
            834177638,
            838310215,
            842411231,
            846480531,
            850517961,
            854523369,
            858496605,
            862437519,
            866345963,
            870221790,
            874064853,
            877875008,
            881652112,
            885396022,
            889106597,
            892783698,
            896427186,
            900036924,
            903612776,
            907154608,
            910662286,
            914135677,
            917574653,
            920979082,
            924348836,
            927683790,
            930983817,
            934248792,
            937478594,
            940673100,
            943832191,
            946955747,
            950043650,
            953095785,
            956112036,
            959092290,
            962036435,
            964944359,
            967815955,
            970651112,
            973449725,
            976211688,
            978936897,
            981625250,
            984276645,
            986890983,
            989468165,
            992008094,
            994510674,
            996975812,
            999403414,
           1001793389,
           1004145647,
           1006460100,
           1008736660,
           1010975241,
           1013175760,
           1015338134,
           1017462280,
           1019548120,
           1021595574,
           1023604566,
           1025575020,
           1027506861,
           1029400017,
           1031254417,
           1033069991,
           1034846670,
           1036584388,
           1038283079,
           1039942680,
           1041563127,
           1043144359,
           1044686318,
           1046188946,
           1047652184,
           1049075979,
           1050460278,
           1051805026,
           1053110175,
           1054375675,
           1055601479,
           1056787539,
           1057933812,
           1059040255,
           1060106825,
           1061133483,
           1062120190,
           1063066908,
           1063973603,
           1064840239,
           1065666785,
           1066453209,
           1067199482,
           1067905576,
           1068571463,
           1069197119,
           1069782521,
           1070327646,
           1070832474,
           1071296985,
           1071721163,
           1072104991,
           1072448454,
           1072751541,
           1073014239,
           1073236539,
           1073418433,
           1073559912,
           1073660973,
           1073721611,
           1073741824
    };
    /**
     * Null until initRandom() runs; randomInt and randomNonNegative need it first.
     */
    static private Random random;



    /**
     * Square root by the digit-by-digit method, one result bit per pair of input bits. The input
     * is expected to be non-negative and below 2^30, since the first pair read sits at bits 29 and
     * 28.
     */
    private static int fixedSqrt( int x, int fracBits )
    {
        // performs fixed point sqrt, taking two bits of input per iteration
        int intBits, root, remainder, bits, count, shift, test;

        intBits   = 30 - fracBits;
        root      = 0;
        remainder = 0;
        bits      = x;
        // With fracBits 10: intBits 20, count 10+10 = 20 iterations and shift 28. The 30 input
        // bits supply 15 pairs and the last 5 iterations shift in zero pairs, which is the root of
        // x<<10, so the result keeps 10 fraction bits. Example: 4.0 = 4096, root of 4096*1024 =
        // 2048 = 2.0.
        count     = fracBits + (intBits>>1);
        shift     = fracBits + intBits - 2;

        do
        {
            // Bring the next two input bits down into the remainder.
            remainder = remainder<<2 | bits>>shift;
            // Drop the pair just used and move the next pair up to the shift position; once the
            // input runs out this feeds zeros.
            bits      = (bits & (1<<shift)-1)<<2;
            root    <<= 1;
            // After doubling, root is the trial prefix and test = 2*root+1 is how much the square
            // grows if the new bit is 1.
            test      = (root<<1)+1;
            if( remainder >= test ) { remainder -= test; root++; }
        } while( --count != 0 );
        return root; 
    }




    // initialize random number generator using system time

    public static final void initRandom()
    {
        // Seeded from the millisecond clock, so two calls within the same millisecond produce the
        // same sequence.
        random = new Random(System.currentTimeMillis());
    }

    /**
     * The int sum must stay below 2^31; per-axis differences up to 32767 always fit (2*32767^2 =
     * 2147352578).
     */
    public static final int distanceSquared( int x0, int y0, int x1, int y1 )
    {
        // returns the distance squared between two points (using regular ints)
        // this function should be used by code in the game logic so we don't have to mess
        // with any conversions ourselves
        return (x1-x0)*(x1-x0) + (y1-y0)*(y1-y0);
    }

    /**
     * Valid for magnitudes below 2^21; larger values lose their top bits in the shift.
     */
    public static final int toFixed( int n )
    {
        // converts a normal int to a fixed point int
        // use it like this: toFixed( myInt )
        return n<<fracBits;
    }
    
    /**
     * The arithmetic shift rounds toward negative infinity: 1.5 (1536) gives 1, -0.5 (-512) gives
     * -1.
     */
    public static final int toInt( int n )
    {
        // converts a fixed point int to a normal int
        // use it like this: toInt( myFixedInt )
        return n>>fracBits;
    }

    /**
     * Gives the same scale as fixedMul by dropping 5 low bits from each operand first, so the int
     * product fits for operands up to about 2^20. Example: 2.0*3.0 = 2048*3072 -> 64*96 = 6144 =
     * 6.0. A positive operand below 32 counts as zero.
     */
    public static final int mulScaled5( int op1, int op2 )
    {
        // regular multiply that quickly scales result by 5 bits
        return (op1>>5)*(op2>>5);
    }

    /**
     * The product is formed in long so its 20 fraction bits fit before rescaling. Example: 1.5*2.0
     * = 1536*2048 = 3145728, >>10 = 3072 = 3.0. Results beyond int range wrap in the cast.
     */
    public static final int fixedMul( int op1, int op2 )
    {
        // fixed point multiply
        return (int) (((long)op1*op2)>>fracBits);
    }

    /**
     * Shifting the dividend before dividing keeps 10 fraction bits in the quotient. Example:
     * 3.0/2.0 = (3072<<10)/2048 = 1536 = 1.5. Long division truncates toward zero, and a zero
     * divisor throws ArithmeticException.
     */
    public static final int fixedDiv( int dividend, int divisor )
    {
        // fixed point divide
        return (int) (((long)dividend<<fracBits)/divisor);
    }

    /**
     * Example: 2.0 (2048) gives 1448, about 1.414.
     */
    public static int sqrt( int n )
    {
        // returns the square root of a non-negative fixed point number
        // returns a fixed point result also
        return fixedSqrt( n, fracBits );
    }

    /**
     * The table has 257 entries covering 0 to pi/2 inclusive, 256 steps per quarter turn. Phases
     * 512-1023 drop by 512 with the sign flipped, and 256-511 fold to 512-phase, so the index
     * stays in 0..256. The shift by 20 turns 2^30 into 1024. Examples: 256 -> 1024, 768 -> -1024,
     * 128 -> 759250124>>20 = 724 (0.707).
     */
    public static int sin( int phase )
    {
        // returns sin(phase), where phase is an integer from 0-1023 (corresponding to 0-2pi)
        // returns a fixed point result from -1024 to +1024 (corresponding to -1 to 1)
        int sine;
        // Sine is odd, so a negative phase is handled as its absolute value with the sign flipped.
        int sign = (phase < 0) ? -1 : 1;
        // convert phase to positive number
        phase = Math.abs(phase);

        // discard whole rotations
         phase &= 1023;

        // the second half of the circle mirrors the first with the opposite sign
        if ((phase>>8) > 1) { phase -= 512; sign*=-1; }

        // fold the second quarter back onto the first (PI/2-PI -> PI/2-0)
        if ((phase>>8) == 1) phase = (1<<9)-phase;

        // look up value in table
        sine = sineTable[phase];
        // scale the table value down to the fixed point range -1024 to +1024 (-1 to 1)
        return (sine >> 20) * sign;
    }

    /**
     * Adds a quarter turn (256 steps), so cos(0) = sin(256) = 1024; negative phases work because
     * sin handles them.
     */
    public static int cos( int phase )
    {
        // returns cos(phase), where phase is an integer from 0-1023 (corresponding to 0-2pi)
        // returns a fixed point result from -1024 to +1024 (corresponding to -1 to 1)
        return sin(256+phase);
    }

    /**
     * Java's % keeps the sign of the dividend, so results span -(range-1) to range-1; a zero range
     * throws ArithmeticException.
     */
    public static int randomInt( int range )
    {
        // returns a random number in the range -range+1 to range-1
        return random.nextInt() % range;
    }

    public static int randomNonNegative( int range )
    {
        // returns a random number in the range 0 to range-1
        return Math.abs(random.nextInt() % range);
    }
}
