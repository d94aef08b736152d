import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Vector;

import javax.sound.sampled.Clip;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Test stand-in for an audio device (this machine has none): Java Sound finds this mixer through
 * META-INF/services, and each clip it hands out records the calls MicroEmulator's player makes.
 */
public class AudioStandIn extends MixerProvider {
    static final Mixer.Info INFO = new Mixer.Info("stand-in", "tests", "records what plays", "1") {
    };

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[]{INFO};
    }

    public Mixer getMixer(Mixer.Info info) {
        return (Mixer) proxy(Mixer.class, null);
    }

    /** The calls made on a clip of this device, e.g. "open", "loop -1", "start", "stop". */
    static List<String> calls(Object clip) {
        return ((Recorder) Proxy.getInvocationHandler(clip)).calls;
    }

    static Object proxy(Class type, List<String> calls) {
        return Proxy.newProxyInstance(AudioStandIn.class.getClassLoader(), new Class[]{type}, new Recorder(calls));
    }

    static final class Recorder implements InvocationHandler {
        final List<String> calls;

        Recorder(List<String> calls) {
            this.calls = calls;
        }

        public Object invoke(Object proxy, Method method, Object[] args) {
            String name = method.getName();
            Class result = method.getReturnType();
            if (calls == null && name.equals("getLine")) { // the mixer: every line it is asked for is a new clip
                return proxy(Clip.class, new Vector<String>());
            }
            if (calls != null && method.getDeclaringClass().getName().startsWith("javax.sound")) {
                calls.add(name + (name.equals("loop") ? " " + args[0] : ""));
            }
            return name.equals("getMixerInfo") ? INFO : name.equals("isLineSupported") ? (Object) true
                    : name.equals("equals") ? (Object) (proxy == args[0]) : result.isArray() ? Array.newInstance(result.getComponentType(), 0)
                    : result == boolean.class ? (Object) false : result == int.class ? (Object) (name.equals("getMaxLines") ? -1 : 0)
                    : result == long.class ? (Object) 0L : result == float.class ? (Object) 0f : null;
        }
    }
}
