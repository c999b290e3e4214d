/* Stand-in for the vendor's native Tsa.Client library: RFC 3161 over HTTP, through OpenSSL's libcrypto.
 * A time-stamp is the base64 text of the token's DER. Each call returns 0, or -1 and GetLastErrorInfo(). */
#include <string.h>
#include <openssl/http.h>
#include <openssl/ts.h>

typedef struct {
	char serialNumber[1024], digestAlgName[1024], digestAlgOid[1024], digest[1024], time[1024],
			issuerSerialNumber[1024], issuerSubject[1024];
	char timestamp[20480], certData[20480], signedData[20480], signature[20480];
} Timestamp;

/* Writes the DER of obj as base64 text into a 20480-byte field. */
#define B64(field, i2d, obj) { \
	unsigned char *der = NULL; \
	int length = i2d(obj, &der); \
	if (length < 15360) \
		EVP_EncodeBlock((unsigned char *) field, der, length); \
	OPENSSL_free(der); }

static const char *lastError = "";

static int fail(const char *message) {
	lastError = message;
	return -1;
}

static void hex(char *field, const ASN1_STRING *data) {
	OPENSSL_buf2hexstr_ex(field, 1024, NULL, data->data, data->length, '\0');
}

/* Fills ts from the token's TSTInfo and signer. */
static int fill(PKCS7 *token, Timestamp *ts) {
	TS_TST_INFO *info = PKCS7_to_TS_TST_INFO(token);
	if (info == NULL)
		return fail("not a time-stamp");
	memset(ts, 0, sizeof *ts);
	TS_MSG_IMPRINT *imprint = TS_TST_INFO_get_msg_imprint(info);
	const ASN1_OBJECT *alg;
	X509_ALGOR_get0(&alg, NULL, NULL, TS_MSG_IMPRINT_get_algo(imprint));
	OBJ_obj2txt(ts->digestAlgOid, 1024, alg, 1);
	hex(ts->digest, TS_MSG_IMPRINT_get_msg(imprint));
	hex(ts->serialNumber, TS_TST_INFO_get_serial(info));
	strcpy(ts->time, (char *) TS_TST_INFO_get_time(info)->data);
	PKCS7_SIGNER_INFO *signer = sk_PKCS7_SIGNER_INFO_value(PKCS7_get_signer_info(token), 0);
	hex(ts->issuerSerialNumber, signer->issuer_and_serial->serial);
	X509_NAME_oneline(signer->issuer_and_serial->issuer, ts->issuerSubject, 1024);
	B64(ts->timestamp, i2d_PKCS7, token);
	if (sk_X509_num(token->d.sign->cert) > 0)
		B64(ts->certData, i2d_X509, sk_X509_value(token->d.sign->cert, 0));
	B64(ts->signedData, i2d_TS_TST_INFO, info);
	EVP_EncodeBlock((unsigned char *) ts->signature, signer->enc_digest->data, signer->enc_digest->length);
	TS_TST_INFO_free(info);
	return 0;
}

/* Decodes the base64 token in ts and fills tsRet from it; NULL when ts holds no token. */
static PKCS7 *parse(const unsigned char *ts, int tsLen, Timestamp *tsRet) {
	unsigned char *der = OPENSSL_malloc(tsLen + 3);
	const unsigned char *p = der;
	int length = EVP_DecodeBlock(der, ts, tsLen);
	PKCS7 *token = length > 0 ? d2i_PKCS7(NULL, &p, length) : NULL;
	OPENSSL_free(der);
	if (token == NULL)
		fail("not a time-stamp");
	else if (fill(token, tsRet) == 0)
		return token;
	PKCS7_free(token);
	return NULL;
}

int RequestTS(const unsigned char *digest, int nLen, const char *digestAlg, int needCert, const char *tsaSvrUrl,
		Timestamp *ts) {
	const EVP_MD *md = EVP_get_digestbyname(digestAlg);
	if (md == NULL)
		return fail("unknown digest algorithm");
	TS_REQ *req = TS_REQ_new();
	TS_MSG_IMPRINT *imprint = TS_REQ_get_msg_imprint(req);
	X509_ALGOR_set_md(TS_MSG_IMPRINT_get_algo(imprint), md);
	TS_MSG_IMPRINT_set_msg(imprint, (unsigned char *) digest, nLen);
	TS_REQ_set_version(req, 1);
	TS_REQ_set_cert_req(req, needCert);
	BIO *query = BIO_new(BIO_s_mem());
	i2d_TS_REQ_bio(query, req);
	char *host = NULL, *port = NULL, *path = NULL;
	int ssl;
	BIO *reply = OSSL_HTTP_parse_url(tsaSvrUrl, &ssl, NULL, &host, &port, NULL, &path, NULL, NULL)
			? OSSL_HTTP_transfer(NULL, host, port, path, ssl, NULL, NULL, NULL, NULL, NULL, NULL, 0, NULL,
					"application/timestamp-query", query, NULL, 1, 0, 30, 0)
			: NULL;
	TS_RESP *resp = reply == NULL ? NULL : d2i_TS_RESP_bio(reply, NULL);
	int ret = resp == NULL ? fail("the time-stamping service cannot be reached")
			: ASN1_INTEGER_get(TS_STATUS_INFO_get0_status(TS_RESP_get_status_info(resp))) > 1
					? fail("the time-stamping service refused the request")
					: fill(TS_RESP_get_token(resp), ts);
	TS_RESP_free(resp);
	BIO_free(reply);
	BIO_free(query);
	OPENSSL_free(host);
	OPENSSL_free(port);
	OPENSSL_free(path);
	TS_REQ_free(req);
	return ret;
}

int ParseTS(const unsigned char *ts, int tsLen, Timestamp *tsRet) {
	PKCS7 *token = parse(ts, tsLen, tsRet);
	PKCS7_free(token);
	return token == NULL ? -1 : 0;
}

/* Checks the token's signature against the certificate that the service hands out, and its imprint. */
int VerifyTSOnline(const unsigned char *ts, int tsLen, const unsigned char *digest, int nLen,
		const char *tsaSvrUrl, Timestamp *tsRet) {
	PKCS7 *token = parse(ts, tsLen, tsRet);
	if (token == NULL)
		return -1;
	BIO *reply = OSSL_HTTP_get(tsaSvrUrl, NULL, NULL, NULL, NULL, NULL, NULL, 0, NULL, NULL, 1, 0, 30);
	X509 *cert = reply == NULL ? NULL : d2i_X509_bio(reply, NULL);
	BIO_free(reply);
	if (cert == NULL) {
		PKCS7_free(token);
		return fail("the time-stamping service cannot be reached");
	}
	TS_VERIFY_CTX *ctx = TS_VERIFY_CTX_new();
	X509_STORE_add_cert(TS_VERIFY_CTX_set_store(ctx, X509_STORE_new()), cert);
	sk_X509_push(TS_VERIFY_CTX_set_certs(ctx, sk_X509_new_null()), cert);
	TS_VERIFY_CTX_set_imprint(ctx, OPENSSL_memdup(digest, nLen), nLen);
	TS_VERIFY_CTX_set_flags(ctx, TS_VFY_VERSION | TS_VFY_SIGNATURE | TS_VFY_IMPRINT);
	int ret = TS_RESP_verify_token(ctx, token) == 1 ? 0 : fail("the time-stamp does not verify");
	TS_VERIFY_CTX_free(ctx);
	PKCS7_free(token);
	return ret;
}

const char *GetLastErrorInfo(void) {
	return lastError;
}
