// poker.html on jsdom, with a recorder as window.Android
const test = require('node:test');
const assert = require('node:assert');
const fs = require('fs');
const path = require('path');
const { JSDOM } = require('jsdom');
const licence = require('../../../stubs/licence-server.js');

const HTML = fs.readFileSync(path.join(__dirname, '../../main/assets/poker.html'), 'utf8');

function open(query, loginUrl) {
  const calls = [];
  const rec = (name) => (...args) => { calls.push([name, ...args]); return name === 'getNativeDeviceId' ? 'a_test' : undefined; };
  const Android = {};
  ['getNativeDeviceId', 'passLogin', 'startFloat', 'startVoice', 'stopVoice', 'onLoginSuccess', 'openMain',
    'closeFloat', 'setImeTarget', 'collapseFloat', 'setFloatHeight', 'moveFloat'].forEach((n) => { Android[n] = rec(n); });
  const html = loginUrl ? HTML.replace('https://asr-relay.example/api/login', loginUrl) : HTML;
  const dom = new JSDOM(html, {
    url: 'http://localhost/poker.html?' + query,
    runScripts: 'dangerously',
    beforeParse(w) { w.Android = Android; w.fetch = fetch; },
  });
  const w = dom.window;
  const rank = (r) => [...w.document.querySelectorAll('#ranks button')].find((b) => b.textContent.split(' ')[0] === r);
  return { w, calls, rank, $: (id) => w.document.getElementById(id), count: (r) => Number(rank(r).textContent.split(' ')[1]) };
}
const auth = (until) => 'auth=' + encodeURIComponent(Buffer.from(JSON.stringify({ code: '码', validUntil: until, tier: 'basic' })).toString('base64'));

test('counting: tap, typed cards, voice result, reset', () => {
  const p = open('type=poker&' + auth(Date.now() + 60000));
  for (let i = 0; i < 5; i++) p.rank('大王').click();
  p.rank('3').click();
  assert.strictEqual(p.count('大王'), 0);
  assert.strictEqual(p.count('3'), 3);
  p.$('cards').value = '3 10 j 十 两';
  p.$('recordBtn').click();
  assert.deepStrictEqual([p.count('3'), p.count('10'), p.count('J'), p.count('2')], [2, 2, 3, 3]);
  p.w.onVoiceResult('小王三个K九');
  assert.strictEqual(p.$('voiceText').textContent, '小王三个K九');
  assert.deepStrictEqual([p.count('小王'), p.count('3'), p.count('K'), p.count('9')], [0, 1, 3, 3]);
  p.$('resetBtn').click();
  assert.deepStrictEqual([p.count('大王'), p.count('3'), p.count('10')], [1, 4, 4]);
});

test('login: empty code, refusal from the licence stand-in, saved auth', async () => {
  let p = open('type=poker');
  assert.ok(p.$('app').hidden);
  p.$('loginBtn').click();
  assert.strictEqual(p.$('msg').textContent, '请输入授权码');
  assert.strictEqual(p.calls.length, 0);

  const server = licence.start(0);
  await new Promise((r) => server.on('listening', r));
  p = open('type=poker', 'http://127.0.0.1:' + server.address().port + '/api/login');
  p.$('code').value = 'ABC';
  p.$('loginBtn').click();
  for (let i = 0; i < 100 && !/无效/.test(p.$('msg').textContent); i++) await new Promise((r) => setTimeout(r, 20));
  server.close();
  assert.strictEqual(p.$('msg').textContent, '授权码 ABC 无效或已过期');
  assert.deepStrictEqual(p.calls, [['getNativeDeviceId']]);
  assert.ok(p.$('app').hidden);

  assert.ok(!open('type=poker&' + auth(Date.now() + 60000)).$('app').hidden);
  assert.ok(open('type=poker&' + auth(Date.now() - 1)).$('app').hidden);
});

test('float mode reaches the bridge', () => {
  const p = open('float=1&type=poker');
  const { document, MouseEvent } = p.w;
  assert.ok(document.body.classList.contains('float-mode'));
  assert.ok(!p.$('app').hidden);
  assert.strictEqual(p.calls[0][0], 'setFloatHeight');
  p.calls.length = 0;
  p.$('collapseBtn').click();
  assert.ok(document.body.classList.contains('collapsed'));
  p.$('mini').click();
  p.w.syncFloatExpand();
  p.$('handle').dispatchEvent(new MouseEvent('mousedown', { screenX: 100, screenY: 100, bubbles: true }));
  document.dispatchEvent(new MouseEvent('mousemove', { screenX: 90, screenY: 130 }));
  document.dispatchEvent(new MouseEvent('mouseup'));
  document.dispatchEvent(new MouseEvent('mousemove', { screenX: 0, screenY: 0 }));
  p.$('cards').focus();
  p.$('cards').blur();
  p.$('mainBtn').click();
  p.$('closeBtn').click();
  assert.deepStrictEqual(p.calls.map((c) => c.join(',')), ['collapseFloat,true', 'collapseFloat,false', 'setFloatHeight,0',
    'moveFloat,-10,30', 'setImeTarget,true', 'setImeTarget,false', 'openMain', 'closeFloat']);
});

test('branding from the app shows on the page', () => {
  const p = open('float=1&type=poker');
  p.w.document.title = '';
  p.w.eval("window.__APP_TYPE='poker';if(window.__setDiag)window.__setDiag('1.0','记牌器');if(window.applyAppBranding)window.applyAppBranding();");
  assert.strictEqual(p.$('diag').textContent, '记牌器 v1.0');
  assert.strictEqual(p.w.document.title, '记牌器');
});
