"""Stand-in for the time-stamping service, RFC 3161 over HTTP on localhost: POST answers the query in its body
with the reply of `openssl ts -reply`, GET hands out the throw-away signing certificate in DER. Argument: port."""
import http.server, subprocess, sys, tempfile
from pathlib import Path

folder = Path(tempfile.mkdtemp())


def openssl(*args):
	return subprocess.run(["openssl", *args], cwd=folder, capture_output=True, check=True).stdout


(folder / "serial").write_text("01\n")
(folder / "tsa.cnf").write_text("[tsa]\ndefault_tsa = tsa\nserial = serial\nsigner_cert = cert.pem\nsigner_key = key.pem\n"
		"signer_digest = sha256\ndefault_policy = 1.2.3.4.1\ndigests = sha1, sha256, sha384, sha512, sm3\n")
openssl("req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", "key.pem", "-out", "cert.pem",
		"-subj", "/CN=TSA stand-in", "-addext", "extendedKeyUsage=critical,timeStamping")
cert = openssl("x509", "-in", "cert.pem", "-outform", "DER")


class Handler(http.server.BaseHTTPRequestHandler):

	def answer(self, body):
		self.send_response(200)
		self.send_header("Content-Length", str(len(body)))
		self.end_headers()
		self.wfile.write(body)

	def do_GET(self):
		self.answer(cert)

	def do_POST(self):
		(folder / "query.der").write_bytes(self.rfile.read(int(self.headers["Content-Length"])))
		try:
			self.answer(openssl("ts", "-reply", "-config", "tsa.cnf", "-queryfile", "query.der"))
		except subprocess.CalledProcessError:
			self.send_error(400)


http.server.HTTPServer(("localhost", int(sys.argv[1])), Handler).serve_forever()
