/*
 * Drives the online Dealer directly. sit fills seats, step moves the table on, act applies one
 * seat's action (seat, action, amount) and returns whether it was accepted, and poll drains the
 * events queued for a seat, with -1 used for watchers. Each test reads what seat 0 received after
 * each move and checks the payloads. Setting stacked fixes the deck order, which makes the hands
 * and the board known.
 */
package online;

import static game.play.CreatureTest.cards;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

import game.play.GameEvent;

public class DealerTest {
    private final Vector log = new Vector();

    private Dealer table(long a, long b, long c) {
        // The 5 and 10 show up as the blinds of the first hand: seat 1 is left with 995 and seat 2
        // with 990.
        Dealer dealer = new Dealer(0, 5L, 10L, 0);
        dealer.sit(0, "A", a, 132, true);
        dealer.sit(1, "B", b, 132, true);
        dealer.sit(2, "C", c, 132, true);
        return dealer;
    }

    // The types of the events seat 0 received since the last call, and keeps them in log.
    private String read(Dealer dealer) {
        StringBuffer types = new StringBuffer();
        // The log is cleared so that last only searches events from this read.
        log.removeAllElements();

        for (GameEvent e; (e = dealer.poll(0)) != null; ) {
            log.addElement(e);
            types.append(types.length() > 0 ? " " : "").append(e.getType());
        }

        return types.toString();
    }

    private GameEvent last(int type) {
        for (int i = log.size() - 1; i >= 0; i--) {
            if (((GameEvent) log.elementAt(i)).getType() == type) {
                return (GameEvent) log.elementAt(i);
            }
        }

        // A missing event fails the test and names its type.
        throw new AssertionError("no event " + type);
    }

    private static void play(Dealer dealer, int[] actions) {
        // Actions come in triples: seat, action, amount. In these hands 19 is check, 20 call, 21
        // bet and 22 all in.
        for (int i = 0; i < actions.length; i += 3) {
            assertTrue("action " + i / 3, dealer.act(actions[i], actions[i + 1], actions[i + 2]));
        }
    }

    @Test
    public void handThroughTheEventStream() {
        Dealer dealer = table(1000L, 1000L, 1000L);
        // Seating three players already queues events for seat 0 before any step.
        assertEquals("23 22 21 1 24 25 1 24 25", read(dealer));
        assertArrayEquals(new int[]{0, 255}, last(22).getInts());

        // button 0: seat 1 gets Ah Qd, seat 2 Ac Qh, seat 0 Ad Ts
        dealer.stacked = cards("Ah Qd Ac Qh Ad Ts 2c 7d 9h Js Kc");
        dealer.step();
        assertEquals("20 8 3 7", read(dealer));
        assertArrayEquals(new long[]{1, 0, 0, 0, 0, 3, 1, 1000, 2, 1000, 0, 1000, 5}, last(20).getLongs());
        // Trace: seat 1 posts 5 and keeps 995, seat 2 posts 10 and keeps 990, and the pot is 15.
        assertArrayEquals(new long[]{2, 1, 5, 995, 2, 10, 990, 0, 1, 15}, last(8).getLongs());
        byte[] own = cards("Ad Ts");
        assertArrayEquals(new byte[]{3, 1, -2, -2, 2, -2, -2, 0, own[0], own[1]}, last(3).getBytes());
        assertEquals(0, last(7).getBytes()[0]);
        assertArrayEquals(new int[]{4, 31, 20, 21, 22}, last(7).getInts());
        assertArrayEquals(new long[]{10, 1000, 20, 1000}, last(7).getLongs());

        assertFalse(dealer.act(1, 20, 0L));
        assertFalse(dealer.act(0, 19, 0L));
        assertFalse(dealer.act(0, 21, 15L));
        // Seat 0's two refused actions each bring it a new 7 event. Seat 1's out-of-turn try
        // brings seat 0 nothing.
        assertEquals("7 7", read(dealer));

        // preflop: call, call, check; flop: check, bet 15, call, call
        play(dealer, new int[]{0, 20, 20, 1, 20, 0, 2, 19, 0, 1, 19, 0});
        assertEquals("11 7 11 7 10 4 7 10 7", read(dealer));
        // Seat 0's call: it put in 10, keeps 990, and the pot is 25.
        assertArrayEquals(new long[]{0, 10, 990, 1, 25}, ((GameEvent) log.elementAt(0)).getLongs());
        assertArrayEquals(cards("2c 7d 9h"), new byte[]{last(4).getBytes()[1], last(4).getBytes()[2],
                last(4).getBytes()[3]});
        // After preflop the pot is three times 10, which is 30.
        assertArrayEquals(new long[]{30}, last(4).getLongs());
        assertArrayEquals(new int[]{3, 19, 21, 22}, last(7).getInts());

        play(dealer, new int[]{2, 21, 15, 0, 20, 0, 1, 20, 0});
        assertEquals("12 7 11 7 11 5 7", read(dealer));
        // Seat 2 bets 15 and keeps 975, making a pot of 45. Seat 0 calls to 60, then seat 1 calls
        // to 75.
        assertArrayEquals(new long[]{2, 15, 975, 1, 45}, last(12).getLongs());
        assertArrayEquals(new long[]{1, 15, 975, 1, 75}, last(11).getLongs());

        // turn and river checked through; A-Q and A-Q split 75, A-T loses
        play(dealer, new int[]{1, 19, 0, 2, 19, 0, 0, 19, 0, 1, 19, 0, 2, 19, 0, 0, 19, 0});
        assertEquals("10 7 10 7 10 6 7 10 7 10 7 10 18 19", read(dealer));
        byte[] shown = cards("Ah Qd Ac Qh Ad Ts");
        assertArrayEquals(new byte[]{3, 1, 2, shown[0], shown[1], 2, 2, shown[2], shown[3], 0, 2, shown[4],
                shown[5]}, last(18).getBytes());
        GameEvent results = last(19);
        // Both A-Q hands make A-K-Q-J-9 on this board and beat A-K-J-T-9. The 75 splits as 38 to
        // seat 1, which gets the odd chip, and 37 to seat 2. Seat 0's line is -25, what it put in.
        assertArrayEquals(new long[]{38, 37, -25}, results.getLongs());
        assertArrayEquals(new String[]{"B", "High Card", "C", "High Card", "A", "High Card"},
                results.getStrings());
        byte[] hand = cards("2c 7d 9h Js Kc Ah Qd");
        assertEquals(1, results.getBytes()[1]);
        for (int i = 0; i < 7; i++) {
            assertEquals(hand[i], results.getBytes()[2 + i]);
        }
        assertEquals(1013L, dealer.getChips(1));
        assertEquals(1012L, dealer.getChips(2));
        assertEquals(975L, dealer.getChips(0));

        // the hand ends once every human is ready; the next one starts at the next step and moves
        // the button
        dealer.ready(0);
        dealer.ready(1);
        dealer.step();
        // With seat 2 not yet ready, a step sends nothing. After all three are ready, one step
        // sends 31, and the next step deals with the button on seat 1.
        assertEquals("", read(dealer));
        dealer.ready(2);
        dealer.step();
        assertEquals("31", read(dealer));
        dealer.step();
        assertEquals("20 8 3 7", read(dealer));
        assertEquals(1L, last(20).getLongs()[1]);
    }

    @Test
    public void sidePots() {
        Dealer dealer = table(100L, 300L, 300L);
        dealer.stacked = cards("Kh Kd Qh Qd Ah Ad 2c 7s 9h 3d Jc");
        dealer.step();
        read(dealer);

        play(dealer, new int[]{0, 22, 0, 1, 22, 0});
        assertEquals("13 7 13 7", read(dealer));
        // Seat 0's aces are all in for 100 and seats 1 and 2 for 300, so the main pot is 3 × 100
        // and the side pot 2 × 200.
        assertArrayEquals(new long[]{1, 295, 0, 2, 210, 200}, last(13).getLongs());
        assertArrayEquals(new int[]{2, 31, 22}, last(7).getInts());

        play(dealer, new int[]{2, 22, 0});
        assertEquals("13 4 5 6 18 19", read(dealer));
        assertArrayEquals(new long[]{300, 400}, last(18).getLongs());
        // The aces take the 300 main pot, the kings take the 400 side pot, and seat 2's queens
        // lose all 300.
        assertArrayEquals(new long[]{400, 300, -300}, last(19).getLongs());
        assertEquals(300L, dealer.getChips(0));
        assertEquals(400L, dealer.getChips(1));
        assertEquals(0L, dealer.getChips(2));
    }

    @Test
    public void aiTablePlaysToOneWinner() {
        Dealer dealer = new Dealer(0, 5L, 10L, 3);
        for (int s = 0; s < 5; s++) {
            // s * 3 % 8 puts the five players on seats 0, 3, 6, 1 and 4, all different. Their 5 ×
            // 200 chips make the 1000 the winner must end with.
            dealer.sit(s * 3 % 8, "P" + s, 200L, 132, false);
        }
        dealer.watch(true);

        // The step bound keeps the loop finite if no winner comes out.
        for (int i = 0; i < 2000000 && dealer.getWinner() < 0; i++) {
            dealer.step();

            // observers never see hole cards dealt
            for (GameEvent e; (e = dealer.poll(-1)) != null; ) {
                // In a type 3 event the bytes after the first come in triples, and the test reads
                // the last two of each as a seat's two cards. They must add up to -4, as two -2
                // hidden markers do.
                for (int k = 1; e.getType() == 3 && k < e.getBytes().length; k += 3) {
                    assertEquals(-2, e.getBytes()[k + 1] + e.getBytes()[k + 2] + 2);
                }
            }
        }

        assertEquals(1000L, dealer.getChips(dealer.getWinner()));
    }
}
