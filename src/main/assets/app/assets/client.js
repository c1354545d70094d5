'use strict';
// The page talks to the app only through MYTVApp.request and the window.MYTV* callbacks.
(function () {
  var nextId = 1, pending = {}, service = {}, kind = 'live', category = '', after = null;
  var current = null, playing = null, paused = false, duration = 0, screen = '', history = [];
  var $ = function (id) { return document.getElementById(id); };

  // A refused request shows its error and settles no further, so nothing after it runs.
  function request(message) {
    return new Promise(function (resolve) {
      message.id = nextId++;
      pending[message.id] = resolve;
      window.MYTVApp.request(JSON.stringify(message));
    });
  }
  function api(path, method, body) { return request({ action: 'api', path: path, method: method || 'GET', body: body }); }
  function control(command, extra) { return request(Object.assign({ action: 'control', command: command }, extra || {})); }
  function showError(text) { $('error').textContent = text; $('error').hidden = !text; }
  function element(tag, text, onClick) {
    var node = document.createElement(tag);
    if (text) node.textContent = text;
    if (onClick) { node.tabIndex = 0; node.addEventListener('click', onClick); }
    return node;
  }

  window.MYTVReply = function (reply) {
    var waiting = pending[reply.id];
    if (!waiting) return;
    delete pending[reply.id];
    if (reply.ok) { showError(''); waiting(reply.data); }
    else showError(reply.error + (reply.status ? ' (' + reply.status + ')' : ''));
  };
  window.MYTVPlayback = function (event) {
    if (event.blocked) { stopped(); showError(event.error); return; }
    if (event.error) showError(event.error);
    if (event.state) $('player-state').textContent = event.state;
    if (event.duration > 0) { duration = event.duration; $('seek').value = Math.round(1000 * event.position / duration); }
  };
  window.MYTVDisplay = function (display) {
    document.body.classList.toggle('fullscreen', display.fullscreen);
    document.body.classList.toggle('television', display.television);
    $('fullscreen').textContent = display.fullscreen ? 'خروج من ملء الشاشة' : 'ملء الشاشة';
  };
  window.MYTVDirectChanged = function () {
    var before = screen;
    refreshState().then(function () { if (before === 'library' && screen === 'library') loadKind(kind, true); });
  };
  window.MYTVKey = function (key) {
    if ((key === 'NEXT' || key === 'PREVIOUS') && playing && playing.kind === 'live') {
      var rows = Array.prototype.slice.call($('items').children).map(function (row) { return row.item; });
      var index = rows.findIndex(function (row) { return row.id === playing.id; });
      var target = rows[index + (key === 'NEXT' ? 1 : -1)];
      if (target) play(target);
    } else if (key === 'BACK') back();
  };

  function show(name, remember) {
    if (remember && screen !== name) history.push(screen);
    screen = name;
    ['activation', 'library', 'details', 'series', 'settings'].forEach(function (id) { $(id).hidden = id !== name; });
  }
  function back() {
    if (document.body.classList.contains('fullscreen')) control('fullscreen', { enabled: false });
    else if (history.length) show(history.pop());
    else control('exit');
  }

  function refreshState() {
    return api('/state').then(function (state) {
      service = state;
      $('pairing-code').textContent = state.pairing_code || '';
      $('status-text').textContent = 'حالة الخدمة: ' + ({ expired: 'منتهية', suspended: 'موقوفة', revoked: 'ملغاة', active: 'فعّالة' }[state.status] || state.status);
      $('source').textContent = state.source_name || '';
      $('refresh').hidden = !state.direct_entry;
      $('refresh-info').textContent = (state.last_refresh ? 'آخر تحديث: ' + new Date(state.last_refresh * 1000).toLocaleString('ar') : '')
        + (state.refreshing ? ' — جارٍ التحديث' : '') + (state.refresh_error ? ' — ' + state.refresh_error : '');
      $('preparing').hidden = state.status !== 'preparing' && ['waiting', 'loading', 'partial', 'failed'].indexOf(state.direct_status) < 0;
      preparing(state);
      if (state.status === 'preparing') return show('preparing');
      if (state.status !== 'active') { history = []; return show('activation'); }
      if (!screen || screen === 'activation' || screen === 'preparing') { show('library'); loadKind(kind); }
    });
  }
  function preparing(state) {
    $('progress').textContent = state.direct_progress || 0;
    $('direct-error').textContent = state.direct_error || '';
    var box = $('retry'), sections = (state.direct_report || {}).sections || {};
    box.textContent = '';
    Object.keys(sections).forEach(function (name) {
      if (sections[name].status !== 'failed') return;
      var section = name.split('_')[0], names = { live: 'المباشر', movie: 'الأفلام', series: 'المسلسلات', playlist: 'القائمة', auth: 'الحساب' };
      if (section === 'auth') section = 'unfinished';
      box.appendChild(element('button', 'إعادة محاولة ' + (names[name.split('_')[0]] || section), function () { api('/direct/retry/' + section, 'POST').then(refreshState); }));
    });
  }

  function loadKind(next, keep) {
    kind = next; if (!keep) category = '';
    Array.prototype.forEach.call(document.querySelectorAll('#kinds button'), function (button) { button.classList.toggle('active', button.dataset.kind === kind); });
    api('/categories?kind=' + kind).then(function (page) {
      var box = $('categories');
      box.textContent = '';
      box.appendChild(element('button', 'الكل', function () { category = ''; loadItems(true); }));
      page.items.forEach(function (group) {
        box.appendChild(element('button', group.name + ' (' + group.count + ')', function () { category = group.name; loadItems(true); }));
      });
    });
    loadItems(true);
  }
  function catalogPath(extra) {
    var query = $('query').value.trim(), path = '/catalog?kind=' + kind + '&limit=48';
    if (category) path += '&category=' + encodeURIComponent(category);
    if (query) path += '&q=' + encodeURIComponent(query);
    if ($('favorites').checked) path += '&favorites=true';
    return path + (extra || '');
  }
  function loadItems(fresh) {
    if (fresh) after = null;
    api(catalogPath(after ? '&after=' + after : '')).then(function (page) {
      if (fresh) $('items').textContent = '';
      page.items.forEach(function (item) { $('items').appendChild(row(item)); });
      after = page.next;
      $('more').hidden = page.next === null || page.next === undefined;
    });
  }
  function row(item) {
    var node = element('li', '', function () { open(item); });
    if (item.has_art) { var art = element('img'); art.src = 'api-art/' + item.id; art.alt = ''; node.appendChild(art); }
    node.appendChild(element('span', (item.favorite ? '★ ' : '') + item.title + (item.episode ? ' — ' + item.episode : '')));
    node.item = item;
    return node;
  }
  function open(item) {
    if (item.kind === 'live' || item.kind === 'episode') return play(item);
    if (item.kind === 'series') return openSeries(item);
    current = item;
    $('details-title').textContent = item.title;
    $('details-art').hidden = !item.has_art;
    if (item.has_art) $('details-art').src = 'api-art/' + item.id;
    $('details-favorite').textContent = item.favorite ? 'إزالة من المفضلة' : 'إضافة إلى المفضلة';
    show('details', true);
    api('/details/' + item.id).then(function (details) {
      var list = $('details-meta'), meta = details.meta || {};
      list.textContent = '';
      Object.keys(meta).forEach(function (key) {
        if (key.charAt(0) === '_') return;
        list.appendChild(element('dt', key));
        list.appendChild(element('dd', String(meta[key])));
      });
    });
  }
  function openSeries(item) {
    current = item;
    $('series-title').textContent = item.title;
    $('seasons').textContent = ''; $('episodes').textContent = '';
    show('series', true);
    api('/series/' + item.id).then(function (result) {
      result.seasons.forEach(function (season) {
        $('seasons').appendChild(element('button', 'الموسم ' + season.number + ' (' + season.count + ')', function () {
          api('/catalog?kind=episode&parent_key=' + encodeURIComponent(result.parent_key) + '&season=' + season.number + '&limit=100').then(function (page) {
            $('episodes').textContent = '';
            page.items.forEach(function (episode) { $('episodes').appendChild(row(episode)); });
          });
        }));
      });
    });
  }

  function play(item) {
    request({ action: 'play', entry_id: item.id }).then(function (result) {
      if (result.external) return;
      playing = item; paused = false;
      $('player').hidden = false; $('pause').textContent = 'إيقاف مؤقت';
      viewport();
    });
  }
  function stopped() { playing = null; $('player').hidden = true; $('player-state').textContent = ''; }
  function viewport() {
    if ($('player').hidden) return;
    var box = $('preview').getBoundingClientRect(), width = window.innerWidth, height = window.innerHeight;
    control('viewport', { x: box.left / width, y: box.top / height, width: box.width / width, height: box.height / height });
  }

  function favorite() {
    if (!current) return;
    api('/bookmarks/' + current.id, 'POST', { favorite: !current.favorite }).then(function () {
      current.favorite = !current.favorite;
      $('details-favorite').textContent = current.favorite ? 'إزالة من المفضلة' : 'إضافة إلى المفضلة';
    });
  }
  function settings() {
    show('settings', true);
    control('preferences').then(function (values) { $('external').checked = values.external; $('resize').value = values.resize; });
  }

  document.addEventListener('DOMContentLoaded', function () {
    Array.prototype.forEach.call(document.querySelectorAll('#kinds button'), function (button) {
      button.addEventListener('click', function () { loadKind(button.dataset.kind); });
    });
    Array.prototype.forEach.call(document.querySelectorAll('button.back'), function (button) { button.addEventListener('click', back); });
    $('search').addEventListener('submit', function (event) { event.preventDefault(); loadItems(true); });
    $('favorites').addEventListener('change', function () { loadItems(true); });
    $('more').addEventListener('click', function () { loadItems(false); });
    $('new-code').addEventListener('click', function () {
      api('/pair/refresh', 'POST').then(function (state) { $('pairing-code').textContent = state.pairing_code; });
    });
    $('refresh').addEventListener('click', function () { api('/direct/refresh', 'POST').then(refreshState); });
    $('open-settings').addEventListener('click', settings);
    $('save-settings').addEventListener('click', function () {
      control('preferences', { settings: { external: $('external').checked, resize: $('resize').value } }).then(back);
    });
    $('details-play').addEventListener('click', function () { if (current) play(current); });
    $('details-favorite').addEventListener('click', favorite);
    $('pause').addEventListener('click', function () {
      control('pause').then(function () { paused = !paused; $('pause').textContent = paused ? 'متابعة' : 'إيقاف مؤقت'; });
    });
    $('seek').addEventListener('change', function () { control('seek', { fraction: $('seek').value / 1000 }); });
    $('step-back').addEventListener('click', function () { control('seek-step', { direction: -1 }); });
    $('step-forward').addEventListener('click', function () { control('seek-step', { direction: 1 }); });
    $('stop').addEventListener('click', function () { control('stop').then(stopped); });
    $('fullscreen').addEventListener('click', function () { control('fullscreen', { enabled: !document.body.classList.contains('fullscreen') }); });
    window.addEventListener('resize', viewport);
    request({ action: 'register' }).then(function (state) { service = state; return refreshState(); });
    setInterval(function () { if (service.status !== 'active' || screen === 'preparing') refreshState(); }, 5000);
  });
})();
