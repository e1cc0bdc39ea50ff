// Part of the stand-in game's launcher (a stand-in for what the mod loaders do).
package standin.launch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.logging.Level;
import org.spongepowered.asm.logging.LoggerAdapterAbstract;

/** Mixin's logging, sent to slf4j. */
final class Slf4jMixinLogger extends LoggerAdapterAbstract {
    private final Logger log;

    Slf4jMixinLogger(String name) {
        super(name);
        log = LoggerFactory.getLogger(name);
    }

    private static org.slf4j.event.Level slf4j(Level level) {
        return switch (level) {
            // slf4j has no FATAL level, so FATAL is logged as ERROR here, unlike Mixin's Log4j
            // adapter, which keeps FATAL as its own level.
            case FATAL, ERROR -> org.slf4j.event.Level.ERROR;
            case WARN -> org.slf4j.event.Level.WARN;
            case INFO -> org.slf4j.event.Level.INFO;
            case DEBUG -> org.slf4j.event.Level.DEBUG;
            case TRACE -> org.slf4j.event.Level.TRACE;
        };
    }

    @Override
    public String getType() {
        return "slf4j";
    }

    @Override
    public void catching(Level level, Throwable t) {
        log(level, "Catching " + t, t);
    }

    @Override
    public void log(Level level, String message, Object... params) {
        log.atLevel(slf4j(level)).log(message, params);
    }

    @Override
    public void log(Level level, String message, Throwable t) {
        log.atLevel(slf4j(level)).setCause(t).log(message);
    }

    @Override
    public <T extends Throwable> T throwing(T t) {
        log(Level.WARN, "Throwing " + t, t);
        return t;
    }
}
