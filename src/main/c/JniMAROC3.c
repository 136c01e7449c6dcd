/*
 * JniMAROC3: register images of 2 MAROC3 ASICs, 104 bytes (832 bits) each. Layout of one ASIC
 * (bit positions, LSB first):
 *
 *   0-38          chip-wide switches, a bit each, in this order: small_dac, enb_outADC,
 *                 inv_startCmptGray, ramp_8bit, ramp_10bit, cmd_CK_mux, d1_d2, inv_discriADC,
 *                 polar_discri, enb_tristate, valid_dc_fsb2, sw_fsb2_50f, sw_fsb2_100f,
 *                 sw_fsb2_100k, sw_fsb2_50k, valid_dc_fs, cmd_fsb_fsu, sw_fsb1_50f, sw_fsb1_100f,
 *                 sw_fsb1_100k, sw_fsb1_50k, sw_fsu_100k, sw_fsu_50k, sw_fsu_25k, sw_fsu_40f,
 *                 sw_fsu_20f, h1h2_choice, en_adc, sw_ss_1200f, sw_ss_600f, sw_ss_300f, onoff_ss,
 *                 swb_buf_2p, swb_buf_1p, swb_buf_500f, swb_buf_250f, cmd_fsb, cmd_ss, cmd_fsu
 *   39-48         DAC 0 (10 bits)
 *   49-58         DAC 1 (10 bits)
 *   59 + 12*c     channel c (0..63): gain (8 bits), then sum, ctest, mask or1, mask or2
 *   827-831       0
 */
#include "regimage.h"

#define NASIC 2
#define ASIC_SIZE 104

static unsigned char image[NASIC * ASIC_SIZE];

ASIC_FIELD(JniMAROC3, set_1small_1dac, 0, 1)
ASIC_FIELD(JniMAROC3, set_1enb_1outADC, 1, 1)
ASIC_FIELD(JniMAROC3, set_1inv_1startCmptGray, 2, 1)
ASIC_FIELD(JniMAROC3, set_1ramp_18bit, 3, 1)
ASIC_FIELD(JniMAROC3, set_1ramp_110bit, 4, 1)
ASIC_FIELD(JniMAROC3, set_1cmd_1CK_1mux, 5, 1)
ASIC_FIELD(JniMAROC3, set_1d1_1d2, 6, 1)
ASIC_FIELD(JniMAROC3, set_1inv_1discriADC, 7, 1)
ASIC_FIELD(JniMAROC3, set_1polar_1discri, 8, 1)
ASIC_FIELD(JniMAROC3, set_1enb_1tristate, 9, 1)
ASIC_FIELD(JniMAROC3, set_1valid_1dc_1fsb2, 10, 1)
ASIC_FIELD(JniMAROC3, set_1sw_1fsb2_150f, 11, 1)
ASIC_FIELD(JniMAROC3, set_1sw_1fsb2_1100f, 12, 1)
ASIC_FIELD(JniMAROC3, set_1sw_1fsb2_1100k, 13, 1)
ASIC_FIELD(JniMAROC3, set_1sw_1fsb2_150k, 14, 1)
ASIC_FIELD(JniMAROC3, set_1valid_1dc_1fs, 15, 1)
ASIC_FIELD(JniMAROC3, set_1cmd_1fsb_1fsu, 16, 1)
ASIC_FIELD(JniMAROC3, set_1sw_1fsb1_150f, 17, 1)
ASIC_FIELD(JniMAROC3, set_1sw_1fsb1_1100f, 18, 1)
ASIC_FIELD(JniMAROC3, set_1sw_1fsb1_1100k, 19, 1)
ASIC_FIELD(JniMAROC3, set_1sw_1fsb1_150k, 20, 1)
ASIC_FIELD(JniMAROC3, set_1sw_1fsu_1100k, 21, 1)
ASIC_FIELD(JniMAROC3, set_1sw_1fsu_150k, 22, 1)
ASIC_FIELD(JniMAROC3, set_1sw_1fsu_125k, 23, 1)
ASIC_FIELD(JniMAROC3, set_1sw_1fsu_140f, 24, 1)
ASIC_FIELD(JniMAROC3, set_1sw_1fsu_120f, 25, 1)
ASIC_FIELD(JniMAROC3, set_1h1h2_1choice, 26, 1)
ASIC_FIELD(JniMAROC3, set_1en_1adc, 27, 1)
ASIC_FIELD(JniMAROC3, set_1sw_1ss_11200f, 28, 1)
ASIC_FIELD(JniMAROC3, set_1sw_1ss_1600f, 29, 1)
ASIC_FIELD(JniMAROC3, set_1sw_1ss_1300f, 30, 1)
ASIC_FIELD(JniMAROC3, set_1onoff_1ss, 31, 1)
ASIC_FIELD(JniMAROC3, set_1swb_1buf_12p, 32, 1)
ASIC_FIELD(JniMAROC3, set_1swb_1buf_11p, 33, 1)
ASIC_FIELD(JniMAROC3, set_1swb_1buf_1500f, 34, 1)
ASIC_FIELD(JniMAROC3, set_1swb_1buf_1250f, 35, 1)
ASIC_FIELD(JniMAROC3, set_1cmd_1fsb, 36, 1)
ASIC_FIELD(JniMAROC3, set_1cmd_1ss, 37, 1)
ASIC_FIELD(JniMAROC3, set_1cmd_1fsu, 38, 1)
CHANNEL(JniMAROC3, set_1dac, 39, 10, 10)
CHANNEL(JniMAROC3, set_1gain, 59, 12, 8)
CHANNEL(JniMAROC3, set_1cmd_1sum, 67, 12, 1)
CHANNEL(JniMAROC3, set_1ctest, 68, 12, 1)
CHANNEL(JniMAROC3, set_1mask_1or1, 69, 12, 1)
CHANNEL(JniMAROC3, set_1mask_1or2, 70, 12, 1)

GET_REGISTER_ARRAY(JniMAROC3)
