#!/usr/bin/env bash
# Adds the example store's users (README, 019_forge) to a running host: alice, bob, dave and mod, each with the
# password <name>1234 (its SHA-256 digest in j:password).
set -euo pipefail
B=${B:-http://127.0.0.1:8080/cms/render}
for user in alice bob dave mod; do
    digest=$(printf '%s' "${user}1234" | sha256sum | cut -d' ' -f1)
    curl -s -u "root:${ROOT_PASSWORD:-root1234}" -H 'Content-Type: text/xml' --data-binary \
        "<$user xmlns:jcr='http://www.jcp.org/jcr/1.0' xmlns:j='http://www.selveno.org/jcr/1.0' jcr:primaryType='jnt:user' j:password='$digest'/>" \
        "$B/default/en/users.import.do"; echo
done
