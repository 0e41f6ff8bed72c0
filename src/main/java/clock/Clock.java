package clock;

public interface Clock {
}
