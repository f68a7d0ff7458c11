/*
 * Reply envelope for the first-generation balance query. Its payload holds balances, profits, and
 * two code/coin pairs. The payload also carries separate old and new amounts. The getters expose
 * the raw doubles, a formatted sum, and formatted text for each part.
 */
package net.fentalio.vsfa.v109v.jmlb.entity;

import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v008v.utils.NumberUtils;

public class JMLCoinBalanceResponse extends AsyncBaseEntity<JMLCoinBalanceResponse.JMLCoinBalanceDate> {
    public static class JMLCoinBalanceDate {
        private String QianKuanCode;
        private String WeiShouCode;
        private double AvailableBalance;
        private double Balance;
        private double LastMonthProfit;
        private double QianKuanCoin;
        private double WeiShouCoin;
        private double YesterdayProfit;

        /**
         * These three fields are separate from Balance and AvailableBalance. getBalance reads
         * Balance, while getBalanceOld reads BalanceOLD.
         */
        private double BalanceOLD;
        private double BalanceNEW;
        private double AvailableBalanceNEW;

        /**
         * Returns the formatted sum of the two available amounts. For example, 10.5 and 2.0 are
         * passed to getPrice as 12.5.
         */
        public String getAvailableBalance() {
            return NumberUtils.getPrice(AvailableBalance+AvailableBalanceNEW);
        }

        public double getAvailableBalanceNEW() {
            return AvailableBalanceNEW;
        }

        public CharSequence getAvailableBalanceNewDisplayText() {
            return NumberUtils.getPrice(AvailableBalanceNEW);
        }

        /**
         * Reads the AvailableBalance field itself, which is the other addend in
         * getAvailableBalance.
         */
        public double getAvailableBalanceOld() {
            return AvailableBalance;
        }

        public String getAvailableBalanceOldDisplayText() {
            return NumberUtils.getPrice(AvailableBalance);
        }

        public double getBalance() {
            return Balance;
        }

        public double getBalanceNEW() {
            return BalanceNEW;
        }

        public double getBalanceOld() {
            return BalanceOLD;
        }

        public double getLastMonthProfit() {
            return LastMonthProfit;
        }

        public String getQianKuanCode() {
            return QianKuanCode;
        }

        public double getQianKuanCoin() {
            return QianKuanCoin;
        }

        public String getWeiShouCode() {
            return WeiShouCode;
        }

        public double getWeiShouCoin() {
            return WeiShouCoin;
        }

        public double getYesterdayProfit() {
            return YesterdayProfit;
        }
    }
}
