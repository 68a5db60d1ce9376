// Stand-in for the licence service (POST /api/login), on a loopback port. It is not the real
// service and it refuses every login: {"ok":false,"msg":...}. It answers the CORS preflight so
// that a page opened from file:// can reach it.
// Start: node stubs/licence-server.js [port]   (default 8790)
const http = require('http');

function start(port) {
  return http.createServer((req, res) => {
    res.setHeader('Access-Control-Allow-Origin', '*');
    res.setHeader('Access-Control-Allow-Methods', 'POST, OPTIONS');
    res.setHeader('Access-Control-Allow-Headers', 'Content-Type');
    if (req.method === 'OPTIONS') return res.end();
    let body = '';
    req.on('data', (c) => { body += c; });
    req.on('end', () => {
      let msg;
      try {
        const o = JSON.parse(body);
        msg = o.code ? '授权码 ' + o.code + ' 无效或已过期' : '缺少授权码';
      } catch (e) {
        msg = '请求格式错误';
      }
      res.setHeader('Content-Type', 'application/json; charset=utf-8');
      res.end(JSON.stringify({ ok: false, msg: msg }));
    });
  }).listen(port, '127.0.0.1');
}

if (require.main === module) {
  const port = Number(process.argv[2] || 8790);
  start(port).on('listening', () => console.log('licence stand-in on http://127.0.0.1:' + port + '/api/login'));
}
module.exports = { start };
