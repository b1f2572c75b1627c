package common;

// What AlfanumTTSEngine hands the native synthesis results to.
public interface SynthesisListener {
    void endChunkSynthesis(byte[] buffer, int length);

    void endSynthesis();
}
