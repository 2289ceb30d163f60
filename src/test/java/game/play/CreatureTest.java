/*
 * Tests hand evaluation. evaluate returns an int with the category in bits 20 and up and the
 * kickers below, so a larger value is a better hand. getHandRank marks, as a bit mask, which of
 * the seven hand cards make the best five. cards turns readable text into the card bytes used here
 * and in the dealer tests.
 */
package game.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CreatureTest {
    // "Ah Td 2c 9s": rank A,2..9,T,J,Q,K (A = 1), suit h 0, c 1, d 2, s 3; "--" = no card.
    public static byte[] cards(String text) {
        // Each card takes two characters plus a separator, and the last card has none, so "Ah Td"
        // (length 5) gives (5 + 1) / 3 = 2 cards.
        byte[] out = new byte[(text.length() + 1) / 3];

        for (int i = 0; i < out.length; i++) {
            int rank = "A23456789TJQK".indexOf(text.charAt(i * 3)) + 1;
            int suit = "hcds".indexOf(text.charAt(i * 3 + 1));
            // The suit goes in the high nibble and the rank in the low one: "Td" is rank 10, suit
            // 2, so the byte is 0x2A. For "--" indexOf gives -1, the rank becomes 0 and the byte
            // is 0.
            out[i] = rank == 0 ? 0 : (byte) (suit << 4 | rank);
        }

        return out;
    }

    private static int eval(String text) {
        return Creature.evaluate(cards(text));
    }

    @Test
    public void categoriesRankInOrder() {
        // Listed from high card, category 0, up to straight flush, category 8. Each hand must
        // carry its index as category and beat the hand before it.
        String[] hands = {
                "Ah Kd 9c 7s 5h 3d 2c", "Ah Ad 9c 7s 5h 3d 2c", "Ah Ad 9c 9s 5h 3d 2c",
                "Ah Ad Ac 9s 5h 3d 2c", "Ah Kd Qc Js Th 3d 2c", "Ah Kh 9h 7h 2h 3d 2c",
                "Ah Ad Ac 9s 9h 3d 2c", "Ah Ad Ac As 9h 3d 2c", "9h Th Jh Qh Kh 3d 2c"
        };

        for (int i = 0; i < hands.length; i++) {
            assertEquals(hands[i], i, eval(hands[i]) >> 20);
            assertTrue(hands[i], i == 0 || eval(hands[i]) > eval(hands[i - 1]));
        }
    }

    @Test
    public void kickersDecideWithinACategory() {
        assertTrue(eval("Ah Ad Kc 9s 7h 3d 2c") > eval("Ah Ad Qc 9s 7h 3d 2c"));
        assertTrue(eval("Kh Kd 9c 9s Ah 3d 2c") > eval("Kh Kd 9c 9s Qh 3d 2c"));
        assertTrue(eval("Ah Kd Qc Js Th 3d 2c") > eval("9h Kd Qc Js Th 3d 2c"));
        // A six-high straight beats the wheel, where the ace counts low, yet the wheel is still a
        // straight, category 4.
        assertTrue(eval("2d 3c 4s 5h 6d 9d Jc") > eval("Ah 2d 3c 4s 5h 9d Jc"));
        assertEquals(4, eval("Ah 2d 3c 4s 5h 9d Jc") >> 20);
        // only the best five count: the sixth and seventh cards do not break a tie
        assertEquals(eval("Ah Ad Kc 9s 7h 3d 2c"), eval("Ad Ac Kh 9c 7s 4d 2h"));
    }

    @Test
    public void handRankMasksTheBestFive() {
        Creature creature = Creature.create();
        byte[] hand = cards("As Ks 2h Ts 9d Qs Js");

        for (int i = 0; i < 7; i++) {
            creature.setHandCard(i, hand[i]);
        }

        // Bits 0, 1, 3, 5 and 6 are As, Ks, Ts, Qs and Js, the spade royal flush. The 2h and 9d
        // are left out.
        assertEquals(1 | 2 | 8 | 32 | 64, creature.getHandRank());

        hand = cards("-- -- -- -- -- Qs Js");
        for (int i = 0; i < 7; i++) {
            creature.setHandCard(i, hand[i]);
        }

        // With only two cards held, both are marked.
        assertEquals(32 | 64, creature.getHandRank());
        Creature.remove(creature.getId());
    }
}
