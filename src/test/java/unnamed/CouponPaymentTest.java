/*
 * Runs two coupon payment paths end to end. The first builds a session through
 * RekbotServiceFactory against a local RekbotCouponServer that reads a temporary text file. The
 * second builds a CouponService over a CouponApi that reads another temporary file. Each test gets
 * its fixture from a helper, accepts coupons on a PaymentSession, and checks coupon values, error
 * texts and redemption state afterwards. The rekbot field holds the server that rekbotSession
 * starts, so stop can shut it down after the test. Tests built on couponService leave that field
 * null.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.RekbotCouponServer;

class CouponPaymentTest {

    /**
     * JUnit injects a new temporary directory for each test, so coupon files written by one test
     * never reach another.
     */
    @TempDir
    Path dir;
    private RekbotCouponServer rekbot;

    @AfterEach
    void stop() {
        // Only tests that call rekbotSession start a server, so the field stays null for the
        // others.
        if (rekbot != null) {
            rekbot.stop();
        }
    }

    /**
     * Writes two coupons, 111 with value 15 and 222 with value 5, and starts the server with the
     * key klucz. It then points a service at that server through PrinterConfig. Passing any other
     * apiKey lets a test provoke the server's key error.
     */
    private PaymentSession rekbotSession(String apiKey) throws Exception {
        Path file = Files.writeString(dir.resolve("rekbot.txt"),
                "111;15;2026-01-02 10:00:00;2099-12-31 23:59:59;0\n222;5;2026-01-02 10:00:00;2099-12-31 23:59:59;1\n");
        // Port 0 lets the server take any free port, and getPort reports the one it bound so it
        // can be handed over as HostPort.
        rekbot = new RekbotCouponServer(0, file, "klucz");
        PrinterConfig settings = new PrinterConfig(null, "RekbotCouponsPmtService");
        settings.set("HostAddress", "http://localhost/");
        settings.set("HostPort", rekbot.getPort());
        settings.set("ApiKey", apiKey);
        PaymentService service = RekbotServiceFactory.createPaymentService(settings, LoggerFactory.getRootLogger());
        assertNotNull(service.getIcon());
        return service.newTransaction("T1");
    }

    @Test
    void rekbotCouponIsAcceptedRemovedAndAcceptedAgain() throws Exception {
        PaymentSession session = rekbotSession("klucz");
        // Unlike CouponService, this path accepts a customer without a card number. The second
        // file field, 15, comes back as the value 15.00.
        Coupon coupon = session.acceptCoupon(null, "111", new Customer(null), AmountFactory.of(50), UUID.randomUUID());
        assertEquals("111", coupon.getCode());
        assertEquals("15.00", coupon.getValue().toString());
        // While the first acceptance of 111 is held, a second acceptance of the same code fails
        // with the server's own text behind the prefix.
        PaymentException used = assertThrows(PaymentException.class,
                () -> session.acceptCoupon(null, "111", null, AmountFactory.of(50), UUID.randomUUID()));
        assertEquals("[Rekbot] Błąd operacji: Nie znaleziono kuponu o podanym kodzie lub został zużyty", used.getMessage());

        // removeCoupon returns the very object accepted and releases the code, so 111 can be
        // accepted again. clearCoupons releases it the same way.
        assertSame(coupon, session.removeCoupon(coupon.getId()));
        session.acceptCoupon(null, "111", null, AmountFactory.of(50), UUID.randomUUID());
        session.clearCoupons();
        session.acceptCoupon(null, "111", null, AmountFactory.of(50), UUID.randomUUID());
        assertThrows(PaymentException.class, () -> session.removeCoupon("999"));
    }

    @Test
    void rekbotErrorsGiveTheClientsTexts() throws Exception {
        // A key the server doesn't hold makes the server's key error text come back with the
        // prefix.
        PaymentSession session = rekbotSession("zły");
        PaymentException e = assertThrows(PaymentException.class,
                () -> session.acceptCoupon(null, "111", null, AmountFactory.of(50), UUID.randomUUID()));
        assertEquals("[Rekbot] Błąd operacji: ApiKey niepoprawne albo nie zostało dostarczone", e.getMessage());
        // With the server stopped, the call can't connect. The expected communication-error prefix
        // has two spaces after the bracket, and startsWith checks them exactly.
        rekbot.stop();
        e = assertThrows(PaymentException.class,
                () -> session.acceptCoupon(null, "111", null, AmountFactory.of(50), UUID.randomUUID()));
        assertTrue(e.getMessage().startsWith("[Rekbot]  Błąd komunikacji: "), e.getMessage());
    }

    @Test
    void rekbotResponseStatusHandling() throws Exception {
        // The response constructor throws on a status it rejects: a JSON body lends its message,
        // and a body that isn't JSON gives the unknown-error text with the status code.
        RekbotException e = assertThrows(RekbotException.class, () -> new ReceiptResponse(500, "{\"message\":\"Awaria\"}"));
        assertEquals("Awaria", e.getMessage());
        e = assertThrows(RekbotException.class, () -> new ReceiptResponse(201, "nie json"));
        assertEquals("Nieznany błąd o kodzie: 201", e.getMessage());
        // An empty 200 body still builds a response, with used set to true, a description of
        // "Kupon " with nothing after it, and a zero discount.
        ReceiptResponse empty = new ReceiptResponse(200, "");
        assertTrue(empty.isUsed());
        assertEquals("Kupon ", empty.getDescription());
        assertTrue(empty.getDiscount().isZero());
        assertEquals("2026-03-04", new ReceiptResponse(200, "{\"expireTime\":\"2026-03-04 05:06:07\"}")
                .getExpireTime().format("yyyy-MM-dd"));
    }

    /**
     * Each line holds code, value, start and end. OLD's end date has already passed, so it is the
     * invalid coupon; the other three are valid.
     */
    private CouponService couponService() throws Exception {
        Path file = Files.writeString(dir.resolve("bony.txt"),
                "A1;20;2020-01-01;2099-12-31\nB2;10.5;2020-01-01;2099-12-31\nC3;5;2020-01-01;2099-12-31\n"
                        + "OLD;5;2020-01-01;2020-12-31\n");
        return new CouponService(new CouponApi(file), LoggerFactory.getRootLogger());
    }

    @Test
    void couponsNeedACustomerCardAndAValidCoupon() throws Exception {
        CouponService service = couponService();
        PaymentSession session = service.newTransaction("T1");
        // An empty card number is refused before the coupon itself is checked.
        PaymentException e = assertThrows(PaymentException.class,
                () -> session.acceptCoupon(null, "A1", new Customer(""), AmountFactory.of(50), UUID.randomUUID()));
        assertEquals("Nie wprowadzono karty klienta!", e.getMessage());

        Coupon coupon = session.acceptCoupon(null, "A1", new Customer("K-1"), AmountFactory.of(50), UUID.randomUUID());
        assertEquals(AmountFactory.of(20), coupon.getValue());
        e = assertThrows(PaymentException.class,
                () -> session.acceptCoupon(null, "OLD", new Customer("K-2"), AmountFactory.of(50), UUID.randomUUID()));
        // OLD is refused, and its status, 3, is shown in the message.
        assertEquals("Bon jest nieważny (kod: 3)", e.getMessage());
        assertSame(coupon, session.removeCoupon(coupon.getId()));
        // Once removed, the same id is unknown, so a second removal fails.
        assertThrows(PaymentException.class, () -> session.removeCoupon(coupon.getId()));

        // the card given after the refusal is the one charged
        session.acceptCoupon(null, "A1", new Customer("K-1"), AmountFactory.of(50), UUID.randomUUID());
        // Redemption happens only in collectPayments. Afterwards A1 reports response_code 2, which
        // these tests read as redeemed, while 0 means still open.
        session.collectPayments();
        assertEquals(2, service.api.fetchCoupon("A1").getInt("response_code"));
    }

    @Test
    void couponsAreRedeemedInOrderUntilTheFirstFailure() throws Exception {
        CouponService service = couponService();
        PaymentSession session = service.newTransaction("T1");
        for (String code : new String[] {"A1", "B2", "C3"}) {
            session.acceptCoupon(null, code, new Customer("K-1"), AmountFactory.of(50), UUID.randomUUID());
        }
        // B2 is redeemed under another card before collection, so collecting fails at B2. A1,
        // accepted before it, ends redeemed (2), and C3, after it, stays at 0, which shows
        // acceptance order is redemption order.
        service.api.redeem("B2", "K-9");
        PaymentProcessingException e = assertThrows(PaymentProcessingException.class, session::collectPayments);
        assertTrue(e.getMessage().contains(": B2 "), e.getMessage());
        assertEquals(2, service.api.fetchCoupon("A1").getInt("response_code"));
        assertEquals(0, service.api.fetchCoupon("C3").getInt("response_code"));
    }
}
