/*
 * Converts shapelet coefficient vectors between a real cartesian form and a complex polar form,
 * and applies rotation, shear, dilation and translation to coefficient sets. The static
 * initializer runs once before any method and builds shared tables: n and m per coefficient
 * position (taken from BasisFunction.ind), the complex basis-change matrix A and its inverse. c2p
 * multiplies by the leading block of A and p2c by the leading block of Ainv. The polar rotate,
 * shear, dilate and trans methods find neighbouring (n, m) positions through Search.
 * rotate(double[]) chains c2p, the polar rotate, then p2c, while the two double[][] overloads work
 * directly on real n_1 by n_2 grids.
 */
package gov.velvetro.eag.shapelets.functions;

import com.imsl.math.Complex;

import gov.velvetro.eag.matrix.Matrix;

/****************************************************************************

  Class to do transformations between polar and cartesian coordinates

*****************************************************************************/

public class ShapeletsTransform extends BasisFunction {


    /**
     * Shared with BasisFunction.ind: row 0 and row 1 give the two cartesian orders at each
     * coefficient position, and every table here follows that position order.
     */
    private static int[][] index;

    /**
     * Per position i, n[i] is the sum of the two cartesian orders and m[i] their difference;
     * Search matches on this pair.
     */
    private static int[] n;
    private static int[] m;

    /**
     * Length of n, m and each side of A; every polar method's output length and loop bounds come
     * from this value.
     */
    private static int nCoefs;
    private static final Complex I = new Complex(0, 1);
    private static final Complex czero = new Complex(0, 0);

    /**
     * Converts the degree angle passed to rotate into radians.
     */
    private static double DEGRAD = Math.PI / 180;
    private static double sqrt2 = Math.sqrt(2);


    /**
     * These are not initialized here, but in the static block.
     */
    private static Complex[][] matrix;
    /**
     * A maps cartesian to polar coefficients and Ainv maps back; Pvect (1 x nCoefs) and Cvect
     * (nCoefs x 1) are shared shells from which c2p and p2c take sub-matrices.
     */
    private static Matrix A, Ainv, Pvect, Cvect;




    static {

        // Triangular count for orders up to nMaxBasis, e.g. nMaxBasis = 2 gives 3*4/2 = 6, which
        // sizes every table built below.
        nCoefs = (nMaxBasis + 1) * (nMaxBasis + 2) / 2;
        matrix = new Complex[nCoefs][nCoefs];
        n = new int[nCoefs];
        m = new int[nCoefs];
        double[][] pl = BasisFunction.binom;
        double[][] pr = BasisFunction.binom;
        index = BasisFunction.ind;
        int n_r = 0, n_l = 0, n_1 = 0, n_2 = 0;



        for (int i = 0; i < nCoefs; i++) {

            n_r = index[0][i];
            n_l = index[1][i];
            n[i] = n_r + n_l;
            m[i] = n_r - n_l;
        }

        // Every entry must hold a Complex before the Matrix is built, and entries between
        // different total orders are never set by the next loop, so this zero fill has to come
        // first.
        for (int i = 0; i < nCoefs; i++) {

            for (int j = 0; j < nCoefs; j++) {

                matrix[j][i] = czero;
            }
        }

        // Row j uses position j's orders (n_r, n_l) and column i uses position i's orders (n_1,
        // n_2); only pairs of equal total order get a nonzero entry.
        for (int i = 0; i < nCoefs; i++) {

            for (int j = 0; j < nCoefs; j++) {

                n_r = index[0][j];
                n_l = index[1][j];
                n_1 = index[0][i];
                n_2 = index[1][i];

                if ((n_1 + n_2) == (n_r + n_l)) {

                    Complex factor = czero;

                    // sum over n_1 - n_rp

                    for (int n_rd = 0; n_rd <= n_r; n_rd++) {

                        // sum over n_2 - n_lp

                        for (int n_ld = 0; n_ld <= n_l; n_ld++) {

                            if ((n_rd + n_ld) == n_1) {

                                double Cnl = pr[n_r][n_rd] * pl[n_l][n_ld];
                                factor = factor.plus(Complex.times(Complex.pow(I, (n_ld - n_rd)), Cnl));

                            }
                        }
                    }

                    // Scales by 2^(-order/2), e.g. order 2 gives 0.5.
                    double fact1 = Math.pow(2., -(n_r + n_l) / 2.);
                    double root = Math.sqrt(Factorial.factorial[n_1] * Factorial.factorial[n_2] /
                            (Factorial.factorial[n_r] * Factorial.factorial[n_l]));
                    // The final entry is the summed factor times I^(n_r - n_l), times the
                    // factorial-ratio root, times fact1.
                    matrix[j][i] = Complex.times(Complex.times(factor, Complex.times(Complex.pow(I, (n_r - n_l)), root)), fact1);
                }
            }
        }


        // The inverse is computed once here and reused by every p2c call.
        A = new Matrix(matrix);
        Ainv = A.inverse();
        Pvect = new Matrix(1, nCoefs);
        Cvect = new Matrix(nCoefs, 1);
    }

    /*****************************************************************/
    /*                                                               */
    /*           Change basis cartesian to polar                     */
    /*                                                               */
    /*****************************************************************/

    public static Complex[] c2p(double[] cart) {

        int nInp = cart.length;
        int nCoefsC2p = nInp;

        // Only the leading nInp x nInp block of A is used. The input must not be longer than
        // nCoefs and is read as the first nInp coefficients in index order.
        Matrix D1 = A.getMatrix(0, nCoefsC2p - 1, 0, nCoefsC2p - 1);

        Complex[] res = new Complex[nInp];
        Matrix C = Cvect.getMatrix(0, nCoefsC2p - 1, 0, 0);
        Matrix P = Pvect.getMatrix(0, 0, 0, nCoefsC2p - 1);
        // The input values are written into C's backing array, so the product below sees them.
        Complex[][] Cc = C.getArray();

        for (int i = 0; i < nCoefsC2p; i++) {

            if (i < nInp) {

                Cc[i][0] = new Complex(cart[i], 0.);
            } else {

                Cc[i][0] = czero;
            }
        }

        // Each polar coefficient is the row of D1 dotted with the real inputs, now held as complex
        // numbers with zero imaginary part.
        P = D1.times(C);
        Complex[] Pc = P.getColumnPackedCopy();

        for (int i = 0; i < nInp; i++) {

            res[i] = Pc[i];
        }

        return res;
    }


    /*****************************************************************/
    /*                                                               */
    /*           Change basis polar to cartesian                     */
    /*                                                               */
    /*****************************************************************/

    public static double[] p2c(Complex[] pol) {

        int nInp = pol.length;
        int nCoefsP2c = nInp;
        double[] res = new double[nInp];

        // Mirrors c2p with the leading block of Ainv, so the input length must not exceed nCoefs.
        Matrix Dinv = Ainv.getMatrix(0, nCoefsP2c - 1, 0, nCoefsP2c - 1);
        Complex[] Cc = new Complex[nCoefsP2c];
        Matrix P = Cvect.getMatrix(0, nCoefsP2c - 1, 0, 0);
        // The polar values are written into the backing array of the slice taken from the shared
        // Cvect before multiplying.
        Complex[][] Pc = P.getArray();

        for (int i = 0; i < nCoefsP2c; i++) {

            if (i < nInp) {

                Pc[i][0] = pol[i];

            } else {

                Pc[i][0] = czero;
            }
        }

        Matrix C = Dinv.times(P);
        Cc = C.getColumnPackedCopy();

        for (int i = 0; i < nInp; i++) {

            if (i < Cc.length) {

                // Only the real part of each cartesian coefficient is returned; any imaginary part
                // is dropped.
                res[i] = Complex.real(Cc[i]);

            } else {

                res[i] = 0;
            }
        }

        return res;
    }

    /*****************************************************************/
    /*                                                               */
    /*               rotation in polar space                         */
    /*                                                               */
    /*****************************************************************/

    public static Complex[] rotate(Complex[] pol, double phi) {


        int nCoefsRotate = pol.length;
        Complex[] res = new Complex[nCoefsRotate];
        int rn = 0, ln = 0;
        int nInp = pol.length;
        // phi is in degrees; e.g. 90 becomes pi/2.
        double rho = DEGRAD * phi;

        for (int i = 0; i < nCoefsRotate; i++) {

            rn = index[0][i];
            ln = index[1][i];

            if (i < nInp) {

                // Each coefficient is multiplied by exp(i*rho*(l - r)), which is exp(-i*m*rho).
                // For example, phi = 90 and orders (1, 0) give m = 1 and factor exp(-i*pi/2) = -i,
                // while m = 0 terms are unchanged.
                res[i] = (Complex.exp(I.times(rho * (ln - rn)))).times(pol[i]);
            } else {

                res[i] = czero;
            }

        }

        return res;
    }

    public static double[] rotate(double[] ev1, double phi) {
        double retval[];
        Complex ev1Complex[];

        // Rotates a real coefficient vector by passing through polar form; the result has the same
        // length as ev1.
        ev1Complex = c2p(ev1);
        ev1Complex = rotate(ev1Complex, phi);
        retval = p2c(ev1Complex);


        return retval;
    }

    /*****************************************************************/
    /*                                                               */
    /*        Shear in polar space                                   */
    /*                                                               */
    /*****************************************************************/

    public static Complex[] shear(Complex[] pol, double gamma1, double gamma2) {

        int nCoefsShear = pol.length;
        // The output always has nCoefs entries; positions at or beyond pol.length are set to zero.
        Complex[] res = new Complex[nCoefs];
        int ind1 = 0, ind2 = 0, ind3 = 0, ind4 = 0;
        Complex f1, f2, f3, f4;

        // fact1 is gamma1 + i*gamma2 and fact2 its conjugate gamma1 - i*gamma2.
        Complex fact1 = Complex.plus(new Complex(gamma1, 0), new Complex(0, gamma2));
        Complex fact2 = Complex.minus(new Complex(gamma1, 0), new Complex(0, gamma2));

        for (int i = 0; i < nCoefs; i++) {

            if (i < nCoefsShear) {

                // The four neighbours differ by 2 in both n and m. A neighbour counts only if
                // Search finds it and it lies inside pol, so missing or truncated neighbours
                // contribute zero.
                ind1 = Search(n[i] - 2, m[i] - 2);

                if ((ind1 >= 0) & (ind1 < nCoefsShear)) {

                    f1 = Complex.times(pol[ind1], Math.sqrt((n[i] + m[i]) * (n[i] + m[i] - 2)));
                } else {

                    f1 = czero;
                }

                ind2 = Search(n[i] + 2, m[i] - 2);

                if ((ind2 >= 0) & (ind2 < nCoefsShear)) {

                    f2 = Complex.times(pol[ind2], Math.sqrt((n[i] - m[i] + 2) * (n[i] - m[i] + 4)));
                } else {

                    f2 = czero;
                }

                ind3 = Search(n[i] - 2, m[i] + 2);

                if ((ind3 >= 0) & (ind3 < nCoefsShear)) {

                    f3 = Complex.times(pol[ind3], Math.sqrt((n[i] - m[i]) * (n[i] - m[i] - 2)));
                } else {

                    f3 = czero;
                }

                ind4 = Search(n[i] + 2, m[i] + 2);

                if ((ind4 >= 0) & (ind4 < nCoefsShear)) {

                    f4 = Complex.times(pol[ind4], Math.sqrt((n[i] + m[i] + 2) * (n[i] + m[i] + 4)));
                } else {

                    f4 = czero;
                }

                // The result is pol[i] + fact1*(f1 - f2)/4 + fact2*(f3 - f4)/4, a first-order
                // change in the shear components.
                res[i] = Complex.plus(pol[i], Complex.plus(Complex.over(Complex.times(fact1, Complex.minus(f1, f2)), 4.),
                        Complex.over(Complex.times(fact2, Complex.minus(f3, f4)), 4.)));

            } else {

                res[i] = czero;
            }

        }

        return res;
    }

    /*****************************************************************/
    /*                                                               */
    /*        Dilation in polar space                                */
    /*                                                               */
    /*****************************************************************/

    public static Complex[] dilate(Complex[] pol, double k) {

        int nCoefsDilate = pol.length;
        // Like shear, the output has nCoefs entries, with zeros past pol.length.
        Complex[] res = new Complex[nCoefs];

        int indD = 0, indU = 0;

        Complex down, up;

        for (int i = 0; i < nCoefs; i++) {

            if (i < nCoefsDilate) {

                // Dilation couples only positions of the same m whose n differs by 2.
                indD = Search(n[i] - 2, m[i]);

                if ((indD >= 0) & (indD < nCoefsDilate)) {

                    down = Complex.times(pol[indD], k * Math.sqrt((n[i] - m[i]) * (n[i] + m[i])) / 2.);
                } else {

                    down = czero;
                }

                indU = Search(n[i] + 2, m[i]);

                if ((indU >= 0) & (indU < nCoefsDilate)) {

                    up = Complex.times(pol[indU], k * Math.sqrt((n[i] - m[i] + 2) * (n[i] + m[i] + 2)) / 2.);
                } else {

                    up = czero;
                }

                // The result is (1 - k)*pol[i] + down - up. For example, at n = 0, m = 0 there is
                // no down term, and up at (2, 0) is k*sqrt(2*2)/2 = k times that coefficient,
                // giving (1 - k)*pol0 - k*pol20.
                res[i] = Complex.plus(Complex.times(pol[i], 1 - k), Complex.minus(down, up));

            } else {

                res[i] = czero;
            }

        }

        return res;
    }

    /*****************************************************************/
    /*                                                               */
    /*    Beta-Dilatation correction                                 */
    /*                                                               */
    /*****************************************************************/

    public static double[][] dilate(double[][] in, double kappa) {

        // The output grows by two rows and columns to hold terms moved up by two orders, capped at
        // nMaxBasis; in is read as a square array.
        int nMax = Math.min(nMaxBasis, in.length + 2);
        int retvalLength = in.length;
        double step_r = 0., step_l = 0., step_u = 0., step_d = 0.;
        double[][] retval = new double[nMax][nMax];
        // Padding to nMaxBasis lets the n+2 lookups below read zeros instead of going out of
        // bounds.
        double[][] inPadded = new double[nMaxBasis][nMaxBasis];


        // Pad the input double array
        for (int i = 0; i < nMaxBasis; i++) {
            for (int j = 0; j < nMaxBasis; j++) {

                // retval starts as a copy of in, so the update at the end of the loop scales the
                // original value; the step terms read only inPadded, so the visiting order does
                // not matter.
                if (i < retvalLength && j < retvalLength) {
                    inPadded[i][j] = in[i][j];
                    retval[i][j] = in[i][j];

                } else {

                    inPadded[i][j] = 0.;
                }

            }
        }


        // Do the dilation

        for (int n_1 = 0; n_1 < nMax; n_1++) {
            for (int n_2 = 0; n_2 < nMax; n_2++) {

                if ((n_1 + 2) < nMaxBasis) {

                    step_l = kappa * Math.sqrt((n_1 + 1) * (n_1 + 2)) * inPadded[n_1 + 2][n_2] / 2.;

                } else {

                    step_l = 0.;
                }


                if ((n_2 + 2) < nMaxBasis) {

                    step_d = kappa * Math.sqrt((n_2 + 1) * (n_2 + 2)) * inPadded[n_1][n_2 + 2] / 2.;
                } else {

                    step_d = 0.;
                }

                if ((n_1 - 2) >= 0) {

                    step_r = kappa * Math.sqrt(n_1 * (n_1 - 1)) * inPadded[n_1 - 2][n_2] / 2.;
                } else {

                    step_r = 0.;
                }

                if ((n_2 - 2) >= 0) {

                    step_u = kappa * Math.sqrt(n_2 * (n_2 - 1)) * inPadded[n_1][n_2 - 2] / 2.;
                } else {

                    step_u = 0.;
                }

                // For example, at (0, 0) only step_l and step_d apply: each is kappa*sqrt(2)/2
                // times in[2][0] or in[0][2], giving (1 - kappa)*in00 - kappa/sqrt(2)*(in20 +
                // in02).
                retval[n_1][n_2] = retval[n_1][n_2] * (1 - kappa) + step_u + step_r - step_d - step_l;

            }
        }


        return retval;
    }

    /*****************************************************************/
    /*                                                               */
    /*    Shear correction                                           */
    /*                                                               */
    /*****************************************************************/

    public static double[][] shear(double[][] in, double gamma1, double gamma2) {

        // The grid grows by 2 for the order-raising terms, capped at nMaxBasis; input beyond that
        // size is cut off.
        int retvalLength = Math.min(nMaxBasis, in.length + 2);
        int insize = in.length;
        double[][] inPadded = new double[retvalLength][retvalLength];
        double[][] retval = new double[retvalLength][retvalLength];


        // Pad the input double  array

        for (int i = 0; i < retvalLength; i++) {
            for (int j = 0; j < retvalLength; j++) {

                retval[i][j] = 0.;

                // retval starts at zero and is built by accumulation, unlike the dilate overload,
                // which scales a preloaded copy.
                if (i < insize && j < insize) {

                    inPadded[i][j] = in[i][j];
                } else {

                    inPadded[i][j] = 0.;
                }
            }
        }


        // Do the shear

        for (int n_1 = 0; n_1 < retvalLength; n_1++) {
            // Only cells with n_1 + n_2 < retvalLength are computed; the rest of the square stays
            // zero.
            for (int n_2 = 0; n_2 < retvalLength - n_1; n_2++) {

                retval[n_1][n_2] += inPadded[n_1][n_2];


                if ((n_1 + 2) < retvalLength) {

                    retval[n_1][n_2] -= (0.5 * gamma1 * Math.sqrt((n_1 + 1) * (n_1 + 2)) * inPadded[n_1 + 2][n_2]);
                }


                if ((n_2 + 2) < retvalLength) {

                    retval[n_1][n_2] += (0.5 * gamma1 * Math.sqrt((n_2 + 1) * (n_2 + 2)) * inPadded[n_1][n_2 + 2]);
                }


                if (n_1 > 1) {
                    retval[n_1][n_2] += (0.5 * gamma1 * Math.sqrt(n_1 * (n_1 - 1)) * inPadded[n_1 - 2][n_2]);

                }

                if (n_2 > 1) {

                    retval[n_1][n_2] -= (0.5 * gamma1 * Math.sqrt(n_2 * (n_2 - 1)) * inPadded[n_1][n_2 - 2]);
                }


                // The gamma2 terms move one order along both axes together, while the gamma1 terms
                // above move two orders along a single axis. At (0, 0) the result is in00 -
                // gamma1/sqrt(2)*in20 + gamma1/sqrt(2)*in02 - gamma2*in11.
                if ((n_1 + 1) < retvalLength && (n_2 + 1) < retvalLength) {
                    retval[n_1][n_2] -= (gamma2 * Math.sqrt((n_1 + 1) * (n_2 + 1)) * inPadded[n_1 + 1][n_2 + 1]);
                }


                // A positive product means both indices are at least 1, so the [n_1-1][n_2-1] read
                // stays in range.
                if ((n_1 * n_2) > 0) {

                    retval[n_1][n_2] += (gamma2 * Math.sqrt(n_1 * n_2) * inPadded[n_1 - 1][n_2 - 1]);
                }

            }
        }

        return retval;
    }


    /*****************************************************************/
    /*                                                               */
    /*           Translation in polar space                          */
    /*                                                               */
    /*****************************************************************/

    public static Complex[] trans(Complex[] pol, double eps1, double eps2) {


        int nCoefsTrans = pol.length;
        Complex[] res = new Complex[nCoefsTrans];
        int ind1 = 0, ind2 = 0, ind3 = 0, ind4 = 0;
        Complex f1, f2, f3, f4;

        // fact1 is (eps1 + i*eps2)/(2*sqrt2) and fact2 its conjugate.
        Complex fact1 = Complex.plus(new Complex(eps1, 0), new Complex(0, eps2)).over(2. * sqrt2);
        Complex fact2 = Complex.minus(new Complex(eps1, 0), new Complex(0, eps2)).over(2. * sqrt2);


        for (int i = 0; i < nCoefsTrans; i++) {

            if (i < nCoefsTrans) {

                // Translation couples positions whose n and m each differ by 1.
                ind1 = Search(n[i] - 1, m[i] - 1);

                if ((ind1 >= 0) & (ind1 < nCoefsTrans)) {

                    f1 = pol[ind1].times(Math.sqrt(n[i] + m[i]));
                } else {

                    f1 = czero;
                }

                ind2 = Search(n[i] + 1, m[i] - 1);

                if ((ind2 >= 0) & (ind2 < nCoefsTrans)) {

                    f2 = pol[ind2].times(Math.sqrt(n[i] - m[i] + 2));

                } else {

                    f2 = czero;
                }

                ind3 = Search(n[i] - 1, m[i] + 1);

                if ((ind3 >= 0) & (ind3 < nCoefsTrans)) {

                    f3 = pol[ind3].times(Math.sqrt(n[i] - m[i]));

                } else {

                    f3 = czero;
                }

                ind4 = Search(n[i] + 1, m[i] + 1);

                if ((ind4 >= 0) & (ind4 < nCoefsTrans)) {

                    f4 = pol[ind4].times(Math.sqrt(n[i] + m[i] + 2));
                } else {

                    f4 = czero;
                }

                // For example, at n = 0, m = 0 only f2 (from (1, -1)) and f4 (from (1, 1)) exist,
                // each with weight sqrt(2). The result is pol0 - (eps1 + i*eps2)/2*pol(1,-1) -
                // (eps1 - i*eps2)/2*pol(1,1).
                res[i] = pol[i].plus(Complex.plus(fact1.times(f1.minus(f2)), fact2.times(f3.minus(f4))));

            } else {

                res[i] = czero;
            }


        }

        return res;
    }

    /*****************************************************************/
    /*                                                               */
    /*           Search algorithm                                    */
    /*                                                               */
    /*****************************************************************/

    private static int Search(int k, int l) {

        int res = -1;

        // This is a linear scan returning the first position with the requested (n, m), or -1 when
        // none exists, such as for a negative n or an n above nMaxBasis.
        for (int i = 0; i < nCoefs; i++) {

            if (n[i] == k && m[i] == l) {

                return i;
            }


        }
        return res;
    }
}
