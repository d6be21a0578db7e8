package Hashing;

/**
 * Hash algorithms. The order is a contract: the ordinal is the native hash type id, the bit
 * number in the imaging settings mask and the index scripts pass for a file hash.
 */
public enum HashType
{
    htMD5("MD5"),
    htSHA1("SHA1"),
    htSHA224("SHA224"),
    htSHA256("SHA256"),
    htSHA384("SHA384"),
    htSHA512("SHA512"),
    htSHA3_256("SHA3_256");

    private final String __UserString;

    HashType(final String userString)
    {
        __UserString = userString;
    }

    /**
     * The name scripts use for the algorithm, as in "MD5" or "SHA3_256".
     */
    public String UserString()
    {
        return __UserString;
    }
}
