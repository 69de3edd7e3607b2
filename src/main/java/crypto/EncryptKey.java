package crypto;

/**
 * 上报加密使用的公钥
 */
public class EncryptKey {

    // Base64 编码的 X.509 RSA 公钥
    public final String publicKey;
    // 密钥版本
    public final int version;

    public EncryptKey(String publicKey, int version) {
        this.publicKey = publicKey;
        this.version = version;
    }
}
