// The editor page's generators (assets/www/demos/code) run under Node with the Blockly package the build ships.
const test = require('node:test');
const assert = require('node:assert');
const fs = require('fs');
const path = require('path');
const vm = require('vm');
const Blockly = require('blockly');
const javascript = require('blockly/javascript');
const page = path.join(__dirname, '../../main/assets/www/demos/code');
const EbotBlocks = require(path.join(page, 'ebot_blocks.js'));

function load(example) {
    const project = JSON.parse(fs.readFileSync(path.join(__dirname, '../../main/assets/examples', example), 'utf8'));
    const workspace = new Blockly.Workspace();
    Blockly.Xml.domToWorkspace(Blockly.utils.xml.textToDom(project.xml), workspace);
    return workspace;
}

test('an empty workspace gives the idle program RunEbot refuses', () => {
    assert.strictEqual(EbotBlocks.javascript(new Blockly.Workspace()), 'while(Ebot.eRunning())\n{\nEbot.DelayEbot(50);\n\n}\n');
});

test('an example runs its blocks inside the Ebot loop, in JavaScript and MicroPython', () => {
    const workspace = load('light_meter.ebotx');
    const js = EbotBlocks.javascript(workspace);
    assert.match(js, /^var light, level;\n+while\(Ebot\.eRunning\(\)\)\n\{\nEbot\.DelayEbot\(50\);\nlight = Ebot\.ReadEbot\('ar 19'\);\n/);
    assert.match(js, /Ebot\.Constrain\(Ebot\.Map\(light, 0, 1023, 0, 255\), 0, 255\)/);
    assert.match(js, /Ebot\.WriteEbot\('tn 8 1000 200'\);/);
    assert.match(EbotBlocks.python(workspace), /^import ebot\n[^]*while ebot\.eRunning\(\):\n  ebot\.DelayEbot\(50\)\n  light = ebot\.ReadEbot\('ar 19'\)\n/);
    assert.match(EbotBlocks.javascript(load('remote_drive.ebotx')), /key = Ebot\.RemoteReadEbot\(\);[^]*Ebot\.RemoteReset\(\);/);
});

test('every toolbox block and every script the page loads exists', () => {
    const context = {};
    vm.runInNewContext(fs.readFileSync(path.join(page, 'code.js'), 'utf8') + ';this.Code = Code;', context);
    const types = context.Code.toolbox.contents.flatMap((c) => (c.contents || []).map((b) => b.type));
    assert.ok(types.includes('ebot_play_video'));
    for (const type of types) {
        assert.ok(Blockly.Blocks[type] && javascript.javascriptGenerator.forBlock[type], type);
    }
    const html = fs.readFileSync(path.join(page, 'index.html'), 'utf8');
    for (const src of [...html.matchAll(/src="([^"]+)"/g)].map((m) => m[1]).concat('../../blockly/msg/ar.js')) {
        const file = src.replace('../../blockly/', path.join(__dirname, '../../../node_modules/blockly/'));
        assert.ok(fs.existsSync(path.isAbsolute(file) ? file : path.join(page, file)), src);
    }
});
