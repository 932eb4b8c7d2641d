import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TrialTimeTest {

    @Test
    public void timeLimitEndsPlayAndEndsItAgainAfterContinuing() throws Exception {
        Engine engine = Phone.start("--propertiesjad", "src/test/resources/timed.jad");
        Phone.choose(2);
        assertEquals(23, engine.state);
        Phone.press(53);
        assertEquals(0, engine.state);
        Phone.run(600);
        assertEquals(0, engine.state);
        Phone.run(600);
        assertEquals(5, engine.state);
        Phone.press(-6);
        assertEquals(25, engine.state);
        Phone.press(-7);
        Phone.run(100);
        assertEquals(5, engine.state);
    }
}
